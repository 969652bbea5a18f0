/*
 * Holds one shared DOM Document for the process, separate from the other holders. getInstance
 * creates it lazily under a lock, and reads return null until it is set.
 */
package com.quarerex.utility;

import org.w3c.dom.Document;

public class SingletonJpsc {
    private static SingletonJpsc instance;
    
    private Document document;
    
    public void SetYyskDoc(Document doc){
        this.document = doc;
    }
    public Document GetYyskDoc(){
        return this.document;
    }
    public static synchronized SingletonJpsc getInstance(){
        if(instance == null){ 
            instance = new SingletonJpsc(); 
        } 
        return instance;
    }
}
