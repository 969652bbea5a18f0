/*
 * Holds one shared DOM Document for the process, reached through the Class-named accessors.
 * getInstance creates it lazily under a lock, and reads return null until it is set.
 */
package com.quarerex.utility;

import org.w3c.dom.Document;

public class SingletonYsskClass {
    private static SingletonYsskClass instance;

    private Document document;

    public void SetYyskClassDoc(Document doc){
        this.document = doc;
    }

    public Document GetYyskClassDoc(){
        return this.document;
    }

    public static synchronized SingletonYsskClass getInstance(){
        if(instance == null){ 
            instance = new SingletonYsskClass(); 
        }
        return instance;
    }
}
