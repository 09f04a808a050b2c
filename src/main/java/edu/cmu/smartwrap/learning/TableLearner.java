/*
 * Base type for wrapper learners: subclasses train from examples plus an attribute map, and the
 * JSON overload builds that map by looking up each ATTRIBUTE name as a key, so the map always
 * holds all three constants, with null for any key the JSON lacks.
 */
package edu.cmu.smartwrap.learning;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wrapper-induction supporting interface definition.
 **/
public abstract class TableLearner
{
	
	
	public static enum ATTRIBUTE{
	    DOM, DOMINFO, CONFIG
	}//enum ATTRIBUTE
	

	public abstract JSONArray trainModel(
		JSONArray trainingData, Map<ATTRIBUTE,Object> attributes)throws Exception;
		
	public JSONArray trainModel(
		JSONArray trainingData, JSONObject attributes)throws Exception{
	    Map<ATTRIBUTE,Object> map = new HashMap<ATTRIBUTE,Object>();
	    for(ATTRIBUTE attribute : ATTRIBUTE.values()){
	        map.put(attribute,attributes.opt(attribute.toString()));
	    }//for
	    return trainModel(trainingData,map);
	}//trainModel
}//class TableLearner
