/*
 * Scores a predicted table against a gold table by treating each cell outside the first row and
 * first column as an item, and counting the cells whose JSON text appears in both tables. evaluate
 * collects the cells of both tables with addCells and sorts them with CellComparator. It then
 * walks the two sorted lists together to build their intersection, and reports precision and
 * recall both as decimals and as numerator/denominator pairs. aggregate sums those pairs across
 * many evaluate results, so a table with more cells weighs more in the overall score.
 */
package edu.cmu.smartwrap.eval;

import edu.cmu.smartwrap.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public class CellClassificationEval extends TableEvaluator {
	public static Log LOGGER = LogFactory.getLog(LogUtil.getInvokingClassName());

	/**
	 * Orders cells by their JSON text, which is the same key the merge in evaluate compares on.
	 * Cells with equal text fall back to hashCode only to break ties, so equal-text cells still
	 * end up next to each other.
	 */
	public class CellComparator implements Comparator<JSONArray> {

		@Override
		public int compare(JSONArray a, JSONArray b) {
			int comparison = a.toString().compareTo(b.toString());
			if (0 != comparison) {
				return comparison;
			}
			return Integer.compare(a.hashCode(), b.hashCode());
		}

	}

	/**
	 * Both loops start at 1, so row 0 and element 0 of every row never become cells; a 3x3 table
	 * yields 4 cells. Cells are appended to the caller's list, not returned in a new one.
	 */
	public void addCells(JSONArray table, List<JSONArray> cells) {
		for (int i = 1; i < table.length(); i++) {
			JSONArray row = table.optJSONArray(i);
			for (int j = 1; j < row.length(); j++) {
				JSONArray cell = row.optJSONArray(j);
				cells.add(cell);
			}
		}
	}

	@Override
	public JSONObject evaluate(JSONArray goldTable, JSONArray testTable) throws Exception {
		JSONObject eval = new JSONObject();

		CellComparator compare = new CellComparator();

		ArrayList<JSONArray> goldCells = new ArrayList<>();
		ArrayList<JSONArray> testCells = new ArrayList<>();
		ArrayList<JSONArray> intersect = new ArrayList<>();

		addCells(goldTable, goldCells);
		addCells(testTable, testCells);

		Collections.sort(goldCells, compare);
		Collections.sort(testCells, compare);

		int i = 0;
		int j = 0;
		
		// merge the two sorted lists, keeping cells present in both
		while (i < goldCells.size() && j < testCells.size()) {
			JSONArray goldCell = goldCells.get(i);
			JSONArray testCell = testCells.get(j);
			if (goldCell.toString().equals(testCell.toString())) {
				intersect.add(goldCell);
				i++;
				j++;
			} else {
				// When the gold text sorts after the test text, that test cell cannot match any
				// later gold cell, so only j advances. Duplicates match in pairs: gold [a,a,b]
				// against test [a,c] keeps one a, giving precision 1/2 and recall 1/3.
				if (goldCell.toString().compareTo(testCell.toString()) > 0) {
					j++;
				} else {
					i++;
				}
			}
		}

		LogUtil.log(LOGGER, LogUtil.TRACE, "gold: {0} {1}", goldCells.size(), goldCells);
		LogUtil.log(LOGGER, LogUtil.TRACE, "test: {0} {1}", testCells.size(), testCells);
		LogUtil.log(LOGGER, LogUtil.TRACE, "g--t: {0} {1}", intersect.size(), intersect);

		// An empty test table scores precision 0, and an empty gold table recall 0, since 0.0 / 0.0
		// is NaN, which JSONObject.put rejects.
		eval.put("precision", testCells.isEmpty() ? 0.0 : 1.0 * intersect.size() / (1.0 * testCells.size()));
		eval.put("recall", goldCells.isEmpty() ? 0.0 : 1.0 * intersect.size() / (1.0 * goldCells.size()));

		JSONObject precisionFraction = new JSONObject();
		precisionFraction.put("numerator", intersect.size());
		precisionFraction.put("denominator", testCells.size());

		JSONObject recallFraction = new JSONObject();
		recallFraction.put("numerator", intersect.size());
		recallFraction.put("denominator", goldCells.size());
		
		eval.put("precisionFraction", precisionFraction);
		eval.put("recallFraction", recallFraction);

		return eval;
	}

	/**
	 * Adds up the numerators and denominators before dividing, so points of 1/2 and 3/4 give 4/6 ≈
	 * 0.667, not their mean of 0.625. Each point needs both a precisionFraction and a
	 * recallFraction object, as evaluate writes them.
	 */
	@Override
	public JSONObject aggregate(List<JSONObject> points) throws Exception {
		JSONObject agg = new JSONObject();

		LogUtil.log(LOGGER, LogUtil.TRACE, "AGGREGATE OVER {0}", points);

		JSONObject precisionFraction = new JSONObject("{numerator: 0, denominator: 0}");
		JSONObject recallFraction = new JSONObject("{numerator: 0, denominator: 0}");
		
		String [] keys = new String [] {"numerator", "denominator"};

		for (int i = 0; i < points.size(); i++) {
			JSONObject point = points.get(i);
			JSONObject precisionFraction0 = point.optJSONObject("precisionFraction");
			JSONObject recallFraction0 = point.optJSONObject("recallFraction");
			
			for (String key : keys) {
				precisionFraction.put(key, precisionFraction.optInt(key) + precisionFraction0.optInt(key));
				recallFraction.put(key, recallFraction.optInt(key) + recallFraction0.optInt(key));
			}
		}
		
		agg.put("precisionFraction", precisionFraction);
		agg.put("recallFraction", recallFraction);
		
		// A summed denominator of zero yields 0.0, the same rule evaluate applies to empty tables.
		agg.put("precision", precisionFraction.optInt("denominator") == 0 ? 0.0 : 1.0 * precisionFraction.optInt("numerator") / (1.0 * precisionFraction.optInt("denominator")));
		agg.put("recall", recallFraction.optInt("denominator") == 0 ? 0.0 : 1.0 * recallFraction.optInt("numerator") / (1.0 * recallFraction.optInt("denominator")));
		
		return agg;
	}

}
