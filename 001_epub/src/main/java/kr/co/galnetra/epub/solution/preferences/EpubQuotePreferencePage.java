package kr.co.galnetra.epub.solution.preferences;

import jakarta.annotation.PostConstruct;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * A boolean toggle stored in the same plugin node as the main settings page, under its own key.
 */
public class EpubQuotePreferencePage extends FieldEditorPreferencePage {

  public static final String PREF_AUTO_INSERT = "quote.autoInsert";

  public EpubQuotePreferencePage() {
    // 1) GRID 레이아웃 사용
    super(FieldEditorPreferencePage.GRID);
    // 2) 이 플러그인 인스턴스 스코프의 프리퍼런스 스토어 사용
    setPreferenceStore(new ScopedPreferenceStore(InstanceScope.INSTANCE, "kr.co.galnetra.epub.solution"));
    setDescription("명언 자동 삽입 설정");
  }

  /**
   * Used when the page is created by injection rather than by a preference dialog. createControl
   * builds the field editors and the page buttons.
   */
  @PostConstruct
  public void createControls(Composite parent) {
      // 필요시, UI의 차후 변경은 여기서
      createControl(parent); // 대화상자 없이 주입으로 만들 때도 필드 편집기와 적용 버튼을 그린다
  }

  @Override
  protected void createFieldEditors() {
    // 3) 불리언 토글
    addField(new BooleanFieldEditor(
      PREF_AUTO_INSERT,
      "명언 자동 삽입",
      getFieldEditorParent()
    ));
  }
}
