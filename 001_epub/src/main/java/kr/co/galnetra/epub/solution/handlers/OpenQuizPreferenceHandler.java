/*
 * Builds a JFace preference dialog whose tree has a GomsBook category page at the root and a Quiz
 * page beneath it, then opens it over the given shell. Nodes are linked by their string ids.
 */
package kr.co.galnetra.epub.solution.handlers;

import kr.co.galnetra.epub.solution.preferences.GomsBookCategoryPage;
import kr.co.galnetra.epub.solution.preferences.QuizPreferencePage;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.widgets.Shell;

public class OpenQuizPreferenceHandler {
    @Execute
    public void open(Shell shell) {
        PreferenceManager pm = new PreferenceManager();

        // 루트 노드: GomsBook 카테고리
        GomsBookCategoryPage catPage = new GomsBookCategoryPage();
        catPage.setTitle("GomsBook"); // Preference Dialog 트리에서 보일 카테고리명
        // The id gomsbookCategory is the path used by addTo below; the two strings must match for
        // the quiz node to be placed under this category.
        PreferenceNode catNode = new PreferenceNode("gomsbookCategory", catPage);
        pm.addToRoot(catNode);

        // 자식 노드: Quiz 설정
        QuizPreferencePage quizPage = new QuizPreferencePage();
        quizPage.setTitle("Quiz");
        PreferenceNode quizNode = new PreferenceNode("quiz", quizPage);
        // addTo looks up the parent by id path, so the quiz node becomes a child of the category
        // node added just before.
        pm.addTo("gomsbookCategory", quizNode);

        PreferenceDialog dlg = new PreferenceDialog(shell, pm);
        // create builds the dialog's shell, so it must run before getShell is used to set the
        // title.
        dlg.create();
        dlg.getShell().setText("환경설정");
        dlg.open();
    }
}
