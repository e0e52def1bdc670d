/*
 * Static accessors for quiz settings kept in a child node under the plugin's instance scope. Each
 * getter fetches the node afresh and returns the stored value or the matching DEF_ constant. Only
 * saveLastConfigJson writes to the node and flushes it.
 */
package kr.co.galnetra.epub.solution.preferences;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;

public class QuizPreference {
  public static final String PLUGIN_ID = "kr.co.galnetra.epub.solution";
  /**
   * The slash makes "quiz" a child node of the plugin's node; QuizPreferencePage binds its store
   * to this same path, so its editors write what these getters read.
   */
  public static final String NODE = PLUGIN_ID + "/quiz";

  // Keys
  public static final String KEY_NUM_QUESTIONS = "numQuestions";
  public static final String KEY_NUM_CHOICES   = "numChoices";
  public static final String KEY_DEFAULT_STYLE = "defaultStyle"; // CLASSIC | MODERN
  public static final String KEY_ACCESSIBLE    = "accessible";
  public static final String KEY_SHOW_SCORE    = "showScore";
  public static final String KEY_REMEMBER_LAST = "rememberLast";
  public static final String KEY_LAST_CONFIG_JSON = "lastConfigJson"; // optional

  // Defaults
  public static final int     DEF_NUM_QUESTIONS = 2;
  public static final int     DEF_NUM_CHOICES   = 4;
  public static final String  DEF_STYLE         = "CLASSIC";
  public static final boolean DEF_ACCESSIBLE    = true;
  public static final boolean DEF_SHOW_SCORE    = false;
  public static final boolean DEF_REMEMBER_LAST = true;

  public static IEclipsePreferences node() {
    return InstanceScope.INSTANCE.getNode(NODE);
  }

  public static int numQuestions() {
    return node().getInt(KEY_NUM_QUESTIONS, DEF_NUM_QUESTIONS);
  }

  public static int numChoices() {
    return node().getInt(KEY_NUM_CHOICES, DEF_NUM_CHOICES);
  }

  public static String defaultStyle() {
    return node().get(KEY_DEFAULT_STYLE, DEF_STYLE);
  }

  public static boolean accessible() {
    return node().getBoolean(KEY_ACCESSIBLE, DEF_ACCESSIBLE);
  }

  public static boolean showScore() {
    return node().getBoolean(KEY_SHOW_SCORE, DEF_SHOW_SCORE);
  }

  public static boolean rememberLast() {
    return node().getBoolean(KEY_REMEMBER_LAST, DEF_REMEMBER_LAST);
  }

  public static String lastConfigJson() {
    // Returns null when nothing was saved; after saveLastConfigJson(null) it returns "" instead.
    return node().get(KEY_LAST_CONFIG_JSON, null);
  }

  public static void saveLastConfigJson(String json) {
    node().put(KEY_LAST_CONFIG_JSON, json != null ? json : "");
    // Flush failures are swallowed; the value stays in the in-memory node for this session.
    try { node().flush(); } catch (Exception ignore) {}
  }
}
