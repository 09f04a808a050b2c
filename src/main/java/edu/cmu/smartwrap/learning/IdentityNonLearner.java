/*
 * A TableLearner whose training step logs the examples at info level and returns the same examples
 * array as the model, so training changes nothing.
 */
package edu.cmu.smartwrap.learning;

import edu.cmu.smartwrap.util.LogUtil;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;

public class IdentityNonLearner
  extends TableLearner
{
  public static Log LOGGER = LogFactory.getLog(LogUtil.getInvokingClassName());

  // Returns the examples unchanged as the model
  public JSONArray trainModel(JSONArray examples,
                               Map<ATTRIBUTE, Object> metadata)
    throws Exception
  {
    LogUtil.log(LOGGER, LogUtil.INFO, "NOOP: {0}", new LogUtil(examples));
    return examples;
  }

}
