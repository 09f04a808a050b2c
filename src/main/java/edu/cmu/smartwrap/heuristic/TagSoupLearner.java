package edu.cmu.smartwrap.heuristic;

import edu.cmu.smartwrap.util.LogUtil;

import java.util.Stack;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** TagSoup heuristic TableLearner.
 * Caution: very ugly! */
public class TagSoupLearner extends PrefixTableLearner {
    public static Log LOGGER = LogFactory.getLog(LogUtil.getInvokingClassName());

    public String getXPath(String input) {
        // translate an XPath into a TagSoup xpath.
        // XPath has the form /html[1]/div[1]
        // while the result has the form
        // //*[self::div][position()=1][ancestor::html]

        String output = input;

        // The stack reverses the steps. The last step becomes the selected element, and each
        // earlier step becomes an ancestor test, the nearest one first.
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
        // Turn numeric predicates into position() tests.
        output = output.replaceAll("\\[(\\d)", "[position()=$1");


        while (!st.isEmpty()) {
            String elt = st.pop();
            if (!elt.equals("") && !elt.equals(".")) {
                // "html[1]" splits into ["html", "1"]. The index is checked, but only the tag name
                // goes into the ancestor test, and empty steps from a leading '/' are skipped, as is
                // the "." of a column selector relative to its row, which stays in front.
                parts = elt.split("[\\[\\]]");
                // the step must carry a numeric index
                Integer.parseInt(parts[1]);
                LogUtil.log(LOGGER, LogUtil.INFO, "conj xpath part: {0}", StringUtils.join(parts, "::"));
                System.err.println("SOUP " + input + " -> " + output);
                output += String.format("[ancestor::%s]", parts[0], parts[1]);
            }
        }

        System.err.println("SOUP " + input + " -> " + output);

        LogUtil.log(LOGGER, LogUtil.INFO, "conj xpath: {0} -> {1}", input, output);

        return output;
    }
}
