/*
 * Field-editor preference page bound to the quiz child node through a ScopedPreferenceStore. It
 * registers the QuizPreference defaults on that store, so the editors and Restore Defaults use the
 * same fallbacks as the static getters. The editors write into the store when the page is applied.
 */
package kr.co.galnetra.epub.solution.preferences;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class QuizPreferencePage extends FieldEditorPreferencePage {

  public QuizPreferencePage() {
    super(GRID);

    // QuizPreference.NODE is the path of the child node, so this store shares its values with
    // QuizPreference's getters.
    ScopedPreferenceStore store =
        new ScopedPreferenceStore(InstanceScope.INSTANCE, QuizPreference.NODE);
    setPreferenceStore(store);

    // Defaults 보장 (최초 실행 시)
    store.setDefault(QuizPreference.KEY_NUM_QUESTIONS, QuizPreference.DEF_NUM_QUESTIONS);
    store.setDefault(QuizPreference.KEY_NUM_CHOICES,   QuizPreference.DEF_NUM_CHOICES);
    store.setDefault(QuizPreference.KEY_DEFAULT_STYLE, QuizPreference.DEF_STYLE);
    store.setDefault(QuizPreference.KEY_ACCESSIBLE,    QuizPreference.DEF_ACCESSIBLE);
    store.setDefault(QuizPreference.KEY_SHOW_SCORE,    QuizPreference.DEF_SHOW_SCORE);
    store.setDefault(QuizPreference.KEY_REMEMBER_LAST, QuizPreference.DEF_REMEMBER_LAST);

    setDescription("퀴즈 템플릿 기본 설정");
  }

  @Override
  protected void createFieldEditors() {
    // Valid range 1 to 10; the editor rejects values outside it, so the page cannot be applied
    // with them.
    addField(intEditor(
        QuizPreference.KEY_NUM_QUESTIONS, "기본 문항 수 (1~10):", 1, 10));
    addField(intEditor(
        QuizPreference.KEY_NUM_CHOICES,   "기본 보기 수 (2~6):",  2, 6));

    // 기본 스타일 선택
    addField(new ComboFieldEditor(
        QuizPreference.KEY_DEFAULT_STYLE,
        "기본 스타일:",
        new String[][]{
            {"Classic", "CLASSIC"},
            {"Modern",  "MODERN"}
        },
        getFieldEditorParent()
    ));

    // Stored as a boolean under the accessibility key; its default is true through the registered
    // defaults.
    addField(new BooleanFieldEditor(
        QuizPreference.KEY_ACCESSIBLE,
        "접근성 마크업 사용 (fieldset/legend, aria-live 등)",
        getFieldEditorParent()
    ));

    addField(new BooleanFieldEditor(
        QuizPreference.KEY_SHOW_SCORE,
        "정답 확인 후 총점 표시",
        getFieldEditorParent()
    ));

    addField(new BooleanFieldEditor(
        QuizPreference.KEY_REMEMBER_LAST,
        "마지막 사용한 퀴즈 구성을 기억",
        getFieldEditorParent()
    ));
  }

  // 범위 제한이 있는 INT 편집기
  private IntegerFieldEditor intEditor(String key, String label, int min, int max) {
    // Created under the field editor parent so it lays out in the page's grid.
    IntegerFieldEditor e = new IntegerFieldEditor(key, label, getFieldEditorParent());
    // Outside the range, e.g. 0 questions or 7 choices, the editor reports an error and the page
    // is invalid until corrected.
    e.setValidRange(min, max);
    return e;
  }
}
