/*
 * Stand-in for libsvm's svm-train command-line tool, which the served libsvm jar does not hold.
 * libsvmProxy.callMain runs it: it reads training lines ("label index:value ...") and writes the
 * model in libsvm's model text format, training through the served libsvm library. The map names
 * the streams ("input", "model"); an empty map means the files named after the options, as
 * "svm_train [options] training_file [model_file]". Options: -c C, -wLABEL WEIGHT, -b 0|1; the
 * rest are libsvm's defaults (C-SVC, RBF kernel, gamma 1/number of features).
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import libsvm.svm;
import libsvm.svm_model;
import libsvm.svm_node;
import libsvm.svm_parameter;
import libsvm.svm_problem;

import org.json.JSONObject;

public class svm_train {

    public static void main(String[] args, JSONObject map) throws Exception {
        svm_parameter param = new svm_parameter();
        param.svm_type = svm_parameter.C_SVC;
        param.kernel_type = svm_parameter.RBF;
        param.degree = 3;
        param.nu = 0.5;
        param.cache_size = 100;
        param.C = 1;
        param.eps = 1e-3;
        param.p = 0.1;
        param.shrinking = 1;
        param.weight_label = new int[0];
        param.weight = new double[0];
        int i = 0;
        for (; i < args.length && args[i].startsWith("-"); i += 2) {
            if (args[i].equals("-c")) {
                param.C = Double.parseDouble(args[i + 1]);
            } else if (args[i].equals("-b")) {
                param.probability = Integer.parseInt(args[i + 1]);
            } else if (args[i].startsWith("-w")) {
                param.nr_weight++;
                param.weight_label = Arrays.copyOf(param.weight_label, param.nr_weight);
                param.weight = Arrays.copyOf(param.weight, param.nr_weight);
                param.weight_label[param.nr_weight - 1] = Integer.parseInt(args[i].substring(2));
                param.weight[param.nr_weight - 1] = Double.parseDouble(args[i + 1]);
            } else {
                throw new IllegalArgumentException("unknown option: " + args[i]);
            }
        }
        InputStream in = map.has("input") ? (InputStream) map.opt("input") : new FileInputStream(args[i]);
        OutputStream out = map.has("model") ? (OutputStream) map.opt("model")
                : new FileOutputStream(i + 1 < args.length ? args[i + 1] : new File(args[i]).getName() + ".model");

        List<Double> labels = new ArrayList<Double>();
        List<svm_node[]> points = new ArrayList<svm_node[]>();
        int maxIndex = 0;
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        for (String line; (line = reader.readLine()) != null;) {
            StringTokenizer st = new StringTokenizer(line, " \t\n\r\f:");
            if (!st.hasMoreTokens()) continue;
            labels.add(Double.parseDouble(st.nextToken()));
            svm_node[] x = nodes(st);
            if (x.length > 0) maxIndex = Math.max(maxIndex, x[x.length - 1].index);
            points.add(x);
        }
        svm_problem prob = new svm_problem();
        prob.l = points.size();
        prob.x = points.toArray(new svm_node[0][]);
        prob.y = new double[prob.l];
        for (int j = 0; j < prob.l; j++) prob.y[j] = labels.get(j);
        if (maxIndex > 0) param.gamma = 1.0 / maxIndex;

        String error = svm.svm_check_parameter(prob, param);
        if (error != null) throw new IllegalArgumentException(error);
        svm_model model = svm.svm_train(prob, param);

        // The library saves a model to a named file only.
        File modelFile = File.createTempFile("svm_train", ".model");
        try {
            svm.svm_save_model(modelFile.getPath(), model);
            Files.copy(modelFile.toPath(), out);
        } finally {
            modelFile.delete();
        }
        out.close();
    }

    /**
     * Reads the "index:value" pairs left in a line, already split at blanks and colons.
     */
    static svm_node[] nodes(StringTokenizer st) {
        svm_node[] x = new svm_node[st.countTokens() / 2];
        for (int j = 0; j < x.length; j++) {
            x[j] = new svm_node();
            x[j].index = Integer.parseInt(st.nextToken());
            x[j].value = Double.parseDouble(st.nextToken());
        }
        return x;
    }
}
