/*
 * Holds one shared list of string-keyed maps, separate from SingletonChaptersList.
 * getInstanceSDCard creates it lazily under a lock, and the getter returns the stored list itself,
 * or null before it is set.
 */
package com.quarerex.utility;

import java.util.ArrayList;
import java.util.HashMap;

public class SingletonChaptersListSDCard {
	private static SingletonChaptersListSDCard instanceSDCard;

    private ArrayList<HashMap<String, Object>> listItemSDCard;

    public void SetChaptersListSDCard(ArrayList<HashMap<String, Object>> li){
        this.listItemSDCard = li;
    }

    public ArrayList<HashMap<String, Object>> GetChaptersListSDCard(){
        return this.listItemSDCard;
    }

    public static synchronized SingletonChaptersListSDCard getInstanceSDCard(){
        if(instanceSDCard == null){ 
            instanceSDCard = new SingletonChaptersListSDCard(); 
        } 
        return instanceSDCard;
    }
}
