/*
 * Holds a static tree of badge keys in which each parent key maps to the keys of the badges under
 * it. For example, t_im leads to b_personal and my_question, and b_personal leads to b_coin and
 * b_cash.
 */
package com.jalritec.message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class BadgeRelations {
	public static HashMap<String, ArrayList<String>> relations = new HashMap<String, ArrayList<String>>();
	
	// parent badge position -> child badge positions
	public static void init() {
		// The map stays empty until this runs. Calling it again replaces each list through put
		// instead of adding duplicate entries.
		String[] level1 = {"b_personal", "my_question"};
		relations.put("t_im", new ArrayList<String>(Arrays.asList(level1)));
		
		String[] level2 = {"b_coin", "b_cash"};
		relations.put("b_personal", new ArrayList<String>(Arrays.asList(level2)));
		
		String[] level3 = {"coin_trade"};
		relations.put("b_coin", new ArrayList<String>(Arrays.asList(level3)));
		
		String[] level4 = {"cash_trade"};
		relations.put("b_cash", new ArrayList<String>(Arrays.asList(level4)));

		String[] level5 = {"q_received", "q_sent"};
		relations.put("my_question", new ArrayList<String>(Arrays.asList(level5)));
	}
}
