/*
 * Stand-in for libsvm's svm-predict command-line tool, which the served libsvm jar does not hold.
 * libsvmProxy.callMain runs it: it reads test lines ("label index:value ...") and a model in
 * libsvm's model text format and writes one predicted label a line, predicting through the served
 * libsvm library. The map names the streams ("test", "model", "output"); an empty map means the
 * files named after the options, as "svm_predict [options] test_file model_file output_file".
 * Option: -b 0 (no probability estimates), the only form its callers use.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.StringTokenizer;

import libsvm.svm;
import libsvm.svm_model;
import libsvm.svm_node;

import org.json.JSONObject;

public class svm_predict {

    public static void main(String[] args, JSONObject map) throws Exception {
        int i = 0;
        for (; i < args.length && args[i].startsWith("-"); i += 2) {
            if (!args[i].equals("-b") || !args[i + 1].equals("0"))
                throw new IllegalArgumentException("unsupported option: " + args[i] + " " + args[i + 1]);
        }
        InputStream test = map.has("test") ? (InputStream) map.opt("test") : new FileInputStream(args[i]);
        InputStream modelIn = map.has("model") ? (InputStream) map.opt("model") : new FileInputStream(args[i + 1]);
        OutputStream out = map.has("output") ? (OutputStream) map.opt("output") : new FileOutputStream(args[i + 2]);

        svm_model model = svm.svm_load_model(new BufferedReader(new InputStreamReader(modelIn)));
        PrintStream output = new PrintStream(out);
        BufferedReader reader = new BufferedReader(new InputStreamReader(test));
        for (String line; (line = reader.readLine()) != null;) {
            StringTokenizer st = new StringTokenizer(line, " \t\n\r\f:");
            if (!st.hasMoreTokens()) continue;
            st.nextToken(); // the given label plays no part in the prediction
            svm_node[] x = svm_train.nodes(st);
            output.println(svm.svm_predict(model, x));
        }
        output.close();
    }
}
