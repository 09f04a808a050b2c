/*
 * Contract for storing a program under an optional name and getting a JSON result, plus looking up
 * and checking credentials.
 */
package edu.cmu.smartwrap.persistence;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Interface for models which provide persistence.
 */
public interface Persistence {
    
    public JSONObject putProgram(JSONArray program, String name) throws Exception;

    public JSONObject getAuthentication(JSONObject credentials) throws Exception ;
    
    public boolean checkAuthentication(JSONObject credentials) throws Exception;
}
