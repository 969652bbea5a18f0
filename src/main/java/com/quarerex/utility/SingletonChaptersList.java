/*
 * Holds one shared list of string-keyed maps for the process. getInstanceUrl creates it lazily
 * under a lock, and the getter returns the stored list itself, or null before it is set.
 */
package com.quarerex.utility;

import java.util.ArrayList;
import java.util.HashMap;

public class SingletonChaptersList {
	private static SingletonChaptersList instanceUrl;

    private ArrayList<HashMap<String, Object>> listItemUrl;

    public void SetChaptersListUrl(ArrayList<HashMap<String, Object>> li){
        this.listItemUrl = li;
    }

    public ArrayList<HashMap<String, Object>> GetChaptersListUrl(){
        return this.listItemUrl;
    }

    public static synchronized SingletonChaptersList getInstanceUrl(){
        if(instanceUrl == null){ 
            instanceUrl = new SingletonChaptersList(); 
        } 
        return instanceUrl;
    }
}
