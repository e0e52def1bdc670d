/*
 * Checks that the started application model holds the main sash container, the edit and preview
 * part stacks, and the log part under the ids that other code looks up, with the log part's object
 * a GomsLogPart.
 */
package kr.co.galnetra.epub.solution.lifecycle;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartSashContainer;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.junit.jupiter.api.Test;

import kr.co.galnetra.epub.solution.parts.GomsLogPart;
import kr.co.galnetra.epub.solution.tests.E4Fixture;

/** The main window of Application.e4xmi holds the containers the code looks up by id, and the log view. */
class MainWindowTest {

    @Test
    void containersAndLogViewStandWhereTheCodeLooksForThem() {
        EModelService models = E4Fixture.get(EModelService.class);
        MApplication app = E4Fixture.application();
        // assertInstanceOf also fails when find returns nothing for the id.
        assertInstanceOf(MPartSashContainer.class, models.find("kr.co.galnetra.epub.solution.partsashcontainer.main", app));
        assertInstanceOf(MPartStack.class, models.find("kr.co.galnetra.epub.solution.parts.editpartstack", app));
        assertInstanceOf(MPartStack.class, models.find("kr.co.galnetra.epub.solution.parts.previewpartstack", app));
        MPart log = E4Fixture.get(EPartService.class).findPart("kr.co.galnetra.epub.solution.parts.log");
        assertNotNull(log);
        // The part's object is its created implementation, so this checks the log part was built
        // from the expected class.
        assertInstanceOf(GomsLogPart.class, log.getObject());
    }
}
