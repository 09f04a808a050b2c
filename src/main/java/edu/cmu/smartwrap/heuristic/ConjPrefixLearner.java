package edu.cmu.smartwrap.heuristic;

import edu.cmu.smartwrap.util.LogUtil;

import java.util.Stack;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConjPrefixLearner extends PrefixTableLearner {
    public static Log LOGGER = LogFactory.getLog(LogUtil.getInvokingClassName());

    @Override
    public String getXPath(String input) {
        String output = input;
        String[] elts = output.split("/");
        Stack<String> st = new Stack<>();
        for (String elt : elts) {
            st.add(elt);
        }
        String elt0 = st.pop();
        String[] parts = elt0.split("\\[");
        parts[0] = String.format("*[self::%s]", parts[0]);
        elt0 = StringUtils.join(parts, "[");

        output = (input.startsWith(".") ? ".//" : "//") + elt0;
        // Only an index that starts with a digit is rewritten. [12] becomes [position()=12].
        output = output.replaceAll("\\[(\\d)", "[position()=$1"); //this adds a check for position()=x in the elt's xpath
        while (!st.isEmpty()) {
            String elt = st.pop();
            // The empty step that comes from a leading slash is skipped, and so is the "." of a
            // column selector relative to its row, which keeps that "." in front instead.
            if (!elt.equals("") && !elt.equals(".")) {
                // Each ancestor step must have the form name[n]; without an index, parts[1] is out
                // of bounds.
                parts = elt.split("[\\[\\]]");
                // fails on a non-numeric ancestor index
                Integer.parseInt(parts[1]);

                LogUtil.log(LOGGER, LogUtil.INFO, "conj xpath part: {0}", StringUtils.join(parts, "::"));
                output += String.format("[ancestor::node()/%s[position()=%s]]", parts[0], parts[1]);
            }
        }
        LogUtil.log(LOGGER, LogUtil.INFO, "conj xpath: {0} -> {1}", input, output);
        return output;
    }
}
