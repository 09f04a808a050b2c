/*
 * Randomly thins out negative training examples for NodeML and can add chosen ones back. When a
 * negative label is true, getLabel draws a random number, records the draw and node in a sorted
 * map, and reports the label false if the draw exceeds prob; it also counts true positives.
 * makeTrainString appends to the parent's training text an optional synthetic negative whose
 * features are all zero, then up to ceil(prop × positives) of the rejected negatives. The map and
 * the count are filled only through getLabel and keep growing across calls on one instance.
 */
package edu.cmu.smartwrap.capstone11;

import edu.cmu.smartwrap.util.SmartwrapUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;

public class SubSampleML extends NodeML {
        public SubSampleML(ClientDomInfo cdi) {
            super(cdi);
        }
        public SubSampleML(ClientDomInfo cdi, double prob, double prop, boolean synthOrigin) {
            super(cdi);
            this.prob = prob;
            this.prop = prop;
            this.syntheticOriginNegative = synthOrigin;
        }


        public double prob = 1.0;
        public double prop = 0.0;
        public boolean syntheticOriginNegative = false;
        public JSONArray featureNames = null;
        private int posCount = 0;
        /**
         * Keyed by draw, so rejected negatives are read in ascending draw order; an equal draw
         * replaces the earlier node.
         */
        private SortedMap<Double,Integer> negs = new TreeMap<Double,Integer>();


        @Override
        public boolean getLabel(ClientDomInfo cdi, int nodeno, String label) {
            boolean retval = super.getLabel(cdi, nodeno, label);
            System.err.println(String.format("REFORM LAB[%s]: %s -> %s", nodeno, label, retval));
            if (retval && label.endsWith(":negative")) {
                double draw = SmartwrapUtil.getRandom().nextDouble();
                negs.put(draw, nodeno);
                System.err.println(String.format("DRAW %s >? %s :: %s", draw, prob, draw>prob));
                if (draw > prob) {
                    return false;
                }
            }
            if (retval && label.endsWith(":positive")) {
                posCount++;
            }
            return retval;
        }

        public String makeTrainNegatives(JSONArray featureNames) {
            StringWriter sw = new StringWriter();
            PrintWriter out = new PrintWriter(sw);
            // The synthetic line has label -1, node number 0 and one zero per feature name.
            if (syntheticOriginNegative) {
                System.err.println("REFORM NEG");
                ArrayList<Integer> value = new ArrayList<Integer>();
                for (int j=0; j<featureNames.length(); j++) {
                    value.add(0);
                }
                writeTrainingLine(-1, value, out, 0);
            }
            if (prop > 0.0) {
                // For example, prop 0.5 with 5 positives adds ceil(2.5) = 3 negatives, capped by the
                // number rejected. They are taken from the rejected draws, those above prob.
                SortedMap<Double,Integer> rejected = negs.tailMap(prob);
                int negCount = Math.min( (int) Math.ceil(prop*posCount), rejected.size());
                // tailMap includes keys equal to prob as well as those above it.
                Iterator<Integer> pts = rejected.values().iterator();
                for (; negCount>0; negCount--) {
                    int nodeno = pts.next();
                    ArrayList<Integer> value = new ArrayList<Integer>();
                    JSONArray featureValues = cdi0.getFeatureValues(featureNames, nodeno);
                    for (int j=0; j<featureValues.length(); j++) {
                        value.add(featureValues.optInt(j));
                    }
                    writeTrainingLine(-1, value, out, nodeno);
                }
            }
            out.close();
            return sw.toString();
        }
    

        @Override
        public String makeTrainString(ClientDomInfo cdi, JSONArray featureNames, String prefix) {
            System.err.println("REFORM TRAIN1");
            String pos = super.makeTrainString(cdi, featureNames, prefix);
            // A null parent result stays null, so negatives are appended only to existing training
            // text.
            return pos == null ? null : pos + makeTrainNegatives(featureNames);
        }

    }
