package kr.co.galnetra.epub.solution.wcag.opf;

import java.util.Arrays;

import kr.co.galnetra.epub.solution.wcag.model.OpfModel;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;

// manifest href(content.opf 기준 상대 경로) <-> 프로젝트 IFile
public class OpfPathResolver {

    private final IContainer opfDir;

    public OpfPathResolver(IProject project, IFile opf) {
        this.opfDir = opf.getParent();
    }

    /** manifest 의 href 를 프로젝트 파일로 */
    public IFile resolve(String href) {
        return opfDir.getFile(new Path(href));
    }

    /** manifest 에서 properties 에 nav 가 있는 항목의 파일 (없으면 null) */
    public IFile resolveNavFile(OpfModel opf) {
        for (OpfModel.ManifestItem it : opf.manifestById.values()) {
            if (it.properties != null && Arrays.asList(it.properties.trim().split("\\s+")).contains("nav")) {
                return resolve(it.href);
            }
        }
        return null;
    }

    /** 프로젝트 파일을 content.opf 기준 href 로 */
    public String toHrefFromFile(IFile f) {
        return f.getFullPath().makeRelativeTo(opfDir.getFullPath()).toString();
    }
}
