package kr.co.galnetra.epub.solution.registry;

import jakarta.inject.Singleton;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.jface.text.source.SourceViewer;

/**
 * 에디터 레지스트리:
 * - IFile -> SourceViewer 매핑을 한 곳에서 관리한다.
 */
@Creatable
@Singleton
public class EditorRegistry {

    /**
     * ConcurrentHashMap rejects null keys and values, which is why each entry point filters null
     * first. Each file maps to one viewer, and registering again replaces it.
     */
    private final Map<IFile, SourceViewer> map = new ConcurrentHashMap<>();

    public void register(IFile file, SourceViewer viewer) {
        if (file == null || viewer == null)
            return;
        map.put(file, viewer);
    }

    public SourceViewer get(IFile file) {
        if (file == null)
            return null;
        return map.get(file);
    }

    public void unregister(IFile file) {
        if (file == null)
            return;
        map.remove(file);
    }

    /**
     * 문자열 경로로 등록.
     */
    public void register(String filePath, SourceViewer viewer) {
        // Only paths that resolve to an existing workspace file are handled. Any other path makes
        // register, get and unregister do nothing silently.
        IFile f = resolveIFile(filePath);
        if (f != null) { register(f, viewer); }
    }

    /**
     * 문자열 경로로 조회.
     */
    public SourceViewer get(String filePath) {
        IFile f = resolveIFile(filePath);
        return (f != null) ? get(f) : null;
    }

    /**
     * 문자열 경로로 해제.
     */
    public void unregister(String filePath) {
        IFile f = resolveIFile(filePath);
        if (f != null) { unregister(f); }
    }

    public boolean contains(IFile file) {
        if (file == null)
            return false;
        return map.containsKey(file);
    }

    public void clear() {
        map.clear();
    }

    public int size() {
        return map.size();
    }

    /**
     * 파일을 찾아 반환합니다.
     * <ol>
     * <li>파일 경로를 기반으로 IFile 객체 검색</li>
     * <li>문자열 경로를 기반으로 파일을 찾을 수 없는 경우 {@code null} 반환</li>
     * <li>문자열이 null이거나 공백일 경우 {@code null} 반환</li>
     * </ol>
     * <p>
     * 참고: 이 메서드는 Eclipse RCP의 Workspace API(Workspace Root)를 사용하여 파일을 찾습니다.
     * </p>
     * @param filePath 파일의 절대 또는 상대 경로
     * @return 해당 파일에 대한 IFile 객체, 파일이 없는 경우 null
     */
    public static IFile resolveIFile(String filePath) {
        if (filePath == null || filePath.isBlank())
            return null;

        // 1) 외부(명시적) 절대 경로일 때
        IPath path = new Path(filePath);
        // An absolute file-system location maps to a workspace file only when it lies inside a
        // project.
        IFile f = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(path);
        if (f != null && f.exists())
            return f;

        // 2) workspace 상대 경로일 때
        f = ResourcesPlugin.getWorkspace().getRoot().getFile(path);
        return (f != null && f.exists()) ? f : null;
    }

    /** SourceViewer로 IFile 역조회 */
    public IFile findFileByViewer(SourceViewer viewer) {
        if (viewer == null)
            return null;
        // This is a linear scan. If one viewer is registered under several files, the first entry
        // reached in iteration wins.
        for (Map.Entry<IFile, SourceViewer> e : map.entrySet()) {
            if (Objects.equals(e.getValue(), viewer)) {
                return e.getKey();
            }
        }
        return null;
    }

}
