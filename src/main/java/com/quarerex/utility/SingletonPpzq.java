/*
 * Holds one shared DOM Document for the process. getInstance creates it lazily under a lock, and
 * the getter returns null until the setter is called.
 */
package com.quarerex.utility;

import org.w3c.dom.Document;

public class SingletonPpzq {
    private static SingletonPpzq instance;

    private Document document;

    public void SetYyskDoc(Document doc){
        this.document = doc;
    }
    public Document GetYyskDoc(){
        return this.document;
    }
    public static synchronized SingletonPpzq getInstance(){
        if(instance == null){ 
            instance = new SingletonPpzq(); 
        } 
        return instance;
    }
}
