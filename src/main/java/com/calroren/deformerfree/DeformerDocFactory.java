/*
 * Keeps one shared DeformerDoc; getDoc is synchronized and recreates it if the field is null.
 */
package com.calroren.deformerfree;

public class DeformerDocFactory {

    
    private static DeformerDoc globalDoc = new DeformerDoc();
    
    public synchronized static DeformerDoc getDoc(){
        if(globalDoc == null)
            globalDoc = new DeformerDoc();
        return globalDoc;
    }
}
