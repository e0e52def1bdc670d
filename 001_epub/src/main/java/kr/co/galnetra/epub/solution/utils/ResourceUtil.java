/*
 * Static helpers for an Eclipse plug-in that builds EPUB content: they locate entries in the
 * plug-in bundle or a workspace project, read them as text, file URLs or Base64, and write XHTML
 * output. Template listing runs from getTemplateFolderList to loadTemplateEntries to
 * getTemplateFileNames, which lists the sorted .xhtml names in a bundle folder; each name is then
 * paired with a display name from a localized ResourceBundle loaded through the bundle's class
 * loader. Other helpers rotate an image file in place by quarter turns, search a directory tree
 * down to a depth limit, and rewrite "../" asset references to paths relative to the content root.
 * The only shared state is the bundle base name and three precompiled patterns.
 */
package kr.co.galnetra.epub.solution.utils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import kr.co.galnetra.epub.solution.preferences.EpubPreferenceManager;
import kr.co.galnetra.epub.solution.ui.TemplateItem;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.osgi.framework.Bundle;
import org.osgi.framework.wiring.BundleWiring;

public class ResourceUtil {
    
    /**
     * Properties base name whose keys are template file names (e.g. ending in .xhtml) and whose
     * values are display names; getTemplateBundle resolves it with the plug-in's class loader.
     */
    private static final String BASE_NAME = "resources.template_names"; // 번들명
    
	/**
	 * getFolder only builds a handle, so the returned folder may not exist on disk; callers must
	 * check exists() before reading it.
	 */
	public static org.eclipse.core.resources.IFolder getFolerFromBundle(String targetFolder) {
    	org.eclipse.core.resources.IFolder resultFolder = null;
    	IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
    	IProject project = root.getProject("epubtest03");
    	resultFolder = project.getFolder(targetFolder);
    	System.out.println("resultFolder.getName() : " + resultFolder.getName());
    	
    	return resultFolder;
    }
    
    // 번들 리소스에서 파일을 로드하는 유틸리티 메서드
    public static String loadFromBundle(String filePath, String fileName) {
        // The result is always a String: the file text decoded as UTF-8, or an HTML paragraph
        // describing a missing entry or the caught exception, so it can be embedded as markup
        // either way.
        try {
            Bundle bundle = Platform.getBundle("epubtest03");
            URL fileURL = FileLocator.find(bundle, new Path(filePath + "/" + fileName), null);

            if (fileURL == null) {
                return "<p>리소스 파일을 찾을 수 없습니다: " + fileName + "</p>";
            }

            // toFileURL gives a file: URL, extracting the entry to disk first when the bundle is
            // packed as a jar.
            URL resolvedURL = FileLocator.toFileURL(fileURL);

            try (InputStream input = resolvedURL.openStream()) {
                return new String(input.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            return "<p>리소스 로딩 중 오류 발생: " + e.getMessage() + "</p>";
        }
    }
    
    /**
     * Returns a file: URL string such as "file:/.../images/a.png", or "" when the entry is absent
     * or anything fails; the missing-bundle IllegalStateException is caught by the catch below and
     * only printed.
     */
    public static String loadImageFromBundle(String filePath, String fileName) {
        String resultPath = "";
        try {
            Bundle bundle = Platform.getBundle("epubtest03");
            if (bundle == null) {
                throw new IllegalStateException("Bundle not found: " + "epubtest03");
            }

            URL findEntries = FileLocator.find(bundle, new Path(filePath + "/" + fileName), null);

            if (findEntries != null) {
                URL resolvedURL = FileLocator.toFileURL(findEntries);
                resultPath = resolvedURL.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return resultPath;
    }
    
    /**
     * 플러그인 번들 내부나 로컬에서 파일을 읽기 위해 사용할 수 있는 유틸 메서드
     * e.g. "resources/default"
     */
    public static File getFileFromBundle(String filePath) {
        // Every failure, including a missing bundle, a null getEntry result or a URL that will not
        // convert to a URI, ends in the catch and returns null.
        try {
            Bundle bundle = Platform.getBundle("epubtest03");
            URL fileURL = FileLocator.toFileURL(bundle.getEntry(filePath));
            java.nio.file.Path path = Paths.get(fileURL.toURI());
            File file = path.toFile();
            
            return file;
        } catch (Exception e) {
        	return null;
        }
    }

    /**
     * Returns null on a read error, unlike convertImageTobase64Data, which returns "" in that
     * case.
     */
    public static String encodeImageToBase64(String imagePath) {
        try {
            java.nio.file.Path path = Paths.get(imagePath);
            byte[] imageBytes = Files.readAllBytes(path);
            return Base64.getEncoder().encodeToString(imageBytes);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Matching is on the lowercased path, so "Cover.JPEG" gives image/jpeg; any other ending falls
     * through to the generic binary type.
     */
    public static String getMimeType(String filePath) {
        String ext = filePath.toLowerCase();
        if (ext.endsWith(".png")) return "image/png";
        if (ext.endsWith(".jpg") || ext.endsWith(".jpeg")) return "image/jpeg";
        if (ext.endsWith(".gif")) return "image/gif";
        return "application/octet-stream"; // fallback
    }
    
    /**
     * The SWT Image holds native resources, so whoever receives it must dispose it; any failure
     * yields null.
     */
    private Image loadImageFromURL(String urlStr, Composite parent) {
        try {
            URL url = new URL(urlStr);
            InputStream inputStream = url.openStream();
            return new Image(parent.getDisplay(), inputStream);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Same encoding as encodeImageToBase64, but a read error leaves the result as the empty
     * string.
     */
    public static String convertImageTobase64Data(String imagePath) {
    	// 1. 파일 읽기
        File imageFile = new File(imagePath);
        String base64Image = "";

		try {
			byte[] imageBytes = Files.readAllBytes(imageFile.toPath());

			// 2. Base64 인코딩
	        base64Image = Base64.getEncoder().encodeToString(imageBytes);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return base64Image;
    }
    
    /**
     * Files.writeString with no options creates the file or truncates an existing one; outputDir
     * must already exist, and write errors are only printed.
     */
    public static void createXhtmlFile(java.nio.file.Path outputDir, String fileName, String xhtmlContent) {
        java.nio.file.Path targetPath = outputDir.resolve(fileName);
        try {
            Files.writeString(targetPath, xhtmlContent, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }    
    
    /**
     * Only names are returned, with no paths; the list is empty when the entry is missing or is
     * not a directory, and the ".xhtml" check is case-sensitive.
     */
    public static List<String> getTemplateFileNames(String path) throws IOException, URISyntaxException {
        List<String> fileNames = new ArrayList<>();
        Bundle bundle = Platform.getBundle("epubtest03");
        URL url = bundle.getEntry(path);

        if (url != null) {
            URL resolvedUrl = FileLocator.toFileURL(url);
            // URIUtil.toURI is used because the file URL from toFileURL may hold characters that
            // URL.toURI rejects.
            File dir = new File(URIUtil.toURI(resolvedUrl));
            if (dir.isDirectory()) {
                for (File file : dir.listFiles()) {
                    if (file.getName().endsWith(".xhtml")) {
                        fileNames.add(file.getName());
                    }
                }
            }
        }
        fileNames.sort(null); // 목록 순서 = 저장 때 쓰는 번호(xxx_templateN) 순서 (listFiles 는 순서를 보장하지 않는다)

        return fileNames;
    }
    
    /**
     * The bundle's own class loader is passed so that the lookup sees properties packaged inside
     * the plug-in; the standard locale fallback then applies, and null comes back when the bundle
     * or properties are missing. The project name is read only for logging.
     */
    public static ResourceBundle getTemplateBundle(Locale locale) {
    	System.out.println("getTemplateBundle locale : " + locale);
    	System.out.println("EpubConstants.BUNDLE_ID : " + "epubtest03");
    	String projectName = EpubPreferenceManager.getInstance().getProjectName();
    	System.out.println("projectName : " + projectName);
        try {
            Bundle bundle = Platform.getBundle("epubtest03");
            if (bundle == null) {
                return null;
            }

            // 번들에서 리소스 로드
            ClassLoader classLoader = ((BundleWiring) bundle.adapt(BundleWiring.class)).getClassLoader();
            return ResourceBundle.getBundle(BASE_NAME, locale, classLoader);
        } catch (MissingResourceException e) {
            System.err.println("Resource bundle not found: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * The category is compared case-insensitively, so "COVER" selects the cover folder; any other
     * value, null included, uses the author folder. The category itself is passed to every item
     * unchanged.
     */
    public static List<TemplateItem> getTemplateFolderList(String category){
    	System.out.println("getTemplateFolderList category : " + category);
    	String selectedTemplate = "resources/templates/author/";
    	List<TemplateItem> templateList = null;
    	if("cover".equalsIgnoreCase(category)) {
    		selectedTemplate = "resources/templates/cover/";
    		templateList = loadTemplateEntries(selectedTemplate, category);
    	}else if("publisher".equalsIgnoreCase(category)) {
    		selectedTemplate = "resources/templates/publisher/";
    		templateList = loadTemplateEntries(selectedTemplate, category);
    	}else {
    		//기본값 : author
    		templateList = loadTemplateEntries(selectedTemplate, category);
    	}
    	
    	return templateList;
    }
    
    /**
     * Failures are swallowed, so the list holds whatever items were built before an exception.
     */
    public static List<TemplateItem> loadTemplateEntries(String path, String category) {
    	System.out.println("loadTemplateEntries path : " + path);
    	System.out.println("loadTemplateEntries category : " + category);
        List<TemplateItem> entries = new ArrayList<>();
        try {
            List<String> list = getTemplateFileNames(path);
            System.out.println("템플릿폴더 파일 : " + list.size());
            // 템플릿 파일명만 추출
            for(String fileName : list) {
            	System.out.println("fileName : " + fileName);
            	String templateName = "";
            	
            	// ResourceBundle.getBundle caches loaded bundles, so repeating the lookup for each
            	// file does not reread the properties.
            	ResourceBundle bundle = getTemplateBundle(Locale.getDefault());
                if (bundle != null) {
                	// getString throws MissingResourceException for a file name with no key; the
                	// outer catch then stops the loop and the items found so far are returned.
                	templateName = bundle.getString(fileName);
                }
            	
                System.out.println("템플릿폴더 파일 : " + fileName);
                entries.add(new TemplateItem(fileName, templateName, category));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return entries;
	}
    
    public static void rotateImageFile(File inputFile, int angleDegree) throws IOException {
        // 1) 입력 이미지 로드
        BufferedImage original = ImageIO.read(inputFile);
        int width  = original.getWidth();
        int height = original.getHeight();

        // 2) 회전 후 사이즈 계산 (90/270 회전 시 Width↔Height 스왑)
        int newWidth  = (angleDegree == 90 || angleDegree == 270) ? height : width;
        int newHeight = (angleDegree == 90 || angleDegree == 270) ? width  : height;

        // 3) 결과 버퍼: 아래에서 배경을 채우므로 TYPE_INT_RGB면 충분 (PNG도 투명이 필요 없으면 OK)
        BufferedImage rotated = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB);

        // 4) 그리기 대상
        Graphics2D g2d = rotated.createGraphics();

        // 배경을 흰색으로 채우기 — 투명 영역/PNG 엣지 기본색 일정화
        g2d.setColor(Color.WHITE);
        g2d.fillRect(0, 0, newWidth, newHeight);

        // 5) 회전 중심 이동 + 회전 적용
        switch (angleDegree) {
            // For 90 on a 400x300 image, newWidth=300: rotating maps (x,y) to (-y,x), and
            // translating by 300 gives (300-y,x), which fills the 300x400 buffer exactly.
            case 90:
                g2d.translate(newWidth, 0);
                g2d.rotate(Math.toRadians(90));
                break;
            // For 180 the combined transform maps (x,y) to (newWidth-x,newHeight-y), keeping the
            // image inside the same-size buffer.
            case 180:
                g2d.translate(newWidth, newHeight);
                g2d.rotate(Math.toRadians(180));
                break;
            // For 270, rotating maps (x,y) to (y,-x), and translating by newHeight (the original
            // width) gives (y,newHeight-x).
            case 270:
                g2d.translate(0, newHeight);
                g2d.rotate(Math.toRadians(270));
                break;
            default:
                // Values such as 0, -90 or 360 land here before anything is written, so the file
                // on disk stays unchanged.
                throw new IllegalArgumentException("지원되지 않는 각도입니다: " + angleDegree);
        }

        // 6) 원본 그리기
        g2d.drawImage(original, 0, 0, null);
        g2d.dispose();

        // 7) 포맷 결정 후 동일 파일로 덮어쓰기 (예: jpg/png 모두 지원)
        String format = getFileExtension(inputFile.getName());
        if (format == null) format = "jpg"; // 확장자 없으면 기본 jpg로 저장
        ImageIO.write(rotated, format, inputFile);
    }
    
	/**
	 * Returns the lowercased text after the last dot, or null when there is no dot, when the dot
	 * is the first character (".hidden") or when it is the last one ("a.").
	 */
	private static String getFileExtension(String filename) {
        int last = filename.lastIndexOf('.');
        return (last > 0 && last < filename.length() - 1) ? filename.substring(last + 1).toLowerCase() : null;
    }
    
    /**
     * Project handles exist even for projects that are absent, so existence and openness are both
     * checked before returning one.
     */
    public static IProject getIProject() {
    	IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
    	IProject project = root.getProject("epubtest03"); // 프로젝트 이름 확인
		if (project.exists() && project.isOpen()) {
			return project;
		}else {
			return null;
		}
    }
    
    /**
     * Tries the path first as a file-system location inside the workspace and then as a workspace
     * path such as "/Project/Folder/file.xlsx"; a file matches only if it exists.
     */
    public static IFile resolveIFile(String filePath) {
        if (filePath == null || filePath.isBlank()) return null;

        IPath path = new org.eclipse.core.runtime.Path(filePath);

        // 1) 절대 경로로 찾기 (워크스페이스 파일 시스템 로케이션 기반)
        IFile f = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(path);
        if (f != null && f.exists()) return f;

        // 2) 워크스페이스 상대 경로로 찾기 (/Project/Folder/file.xlsx)
        f = ResourcesPlugin.getWorkspace().getRoot().getFile(path);
        if (f != null && f.exists()) return f;

        return null; // 못 찾으면 null
    }    
    
    /**
     * The root counts as depth 0, so maxDepth 0 checks only the root's direct children; names
     * match case-insensitively, and a root that is a plain file yields null because listFiles
     * returns null.
     */
    public static File findFirst(File root, String filename, int maxDepth) {
        if (root == null || !root.exists()) return null;
        return dfs(root, filename, 0, maxDepth);
    }

    /**
     * Each level is checked for files before descending, but subtrees are searched one after
     * another, so a deep match under the first subdirectory wins over a shallower match under a
     * later one.
     */
    private static File dfs(File dir, String filename, int depth, int maxDepth) {
        if (depth > maxDepth) return null;
        File[] children = dir.listFiles();
        if (children == null) return null;

        // 같은 레벨 파일 먼저 확인(빠른 히트)
        for (File c : children) {
            if (c.isFile() && c.getName().equalsIgnoreCase(filename)) return c;
        }
        // 그 다음 하위 디렉토리 탐색
        for (File c : children) {
            if (c.isDirectory()) {
                File r = dfs(c, filename, depth + 1, maxDepth);
                if (r != null) return r;
            }
        }
        return null;
    }
    
    /**
     * Group 1 keeps the attribute prefix so the replacement drops only "../"; only double-quoted
     * src and href values match, while url( accepts either quote or none.
     */
    private static final Pattern DOTDOT_IMAGES = Pattern.compile("(src\\s*=\\s*\")\\.\\./Images/");
    private static final Pattern DOTDOT_STYLES = Pattern.compile("(href\\s*=\\s*\")\\.\\./Styles/");
    private static final Pattern DOTDOT_FONTS  = Pattern.compile("(url\\(\\s*['\"]?)\\.\\./Fonts/");
    
    /**
     * Turns paths relative to the Text folder into paths relative to the content root, e.g.
     * src="../Images/a.png" becomes src="Images/a.png"; a null input returns null.
     */
    public static String rewriteFromTextBaseToOebpsBase(String htmlFragment) {
        if (htmlFragment == null) return null;
        String s = htmlFragment;
        s = DOTDOT_IMAGES.matcher(s).replaceAll("$1Images/");
        s = DOTDOT_STYLES.matcher(s).replaceAll("$1Styles/");
        // url('../Fonts/...') -> url('Fonts/...')
        s = DOTDOT_FONTS.matcher(s).replaceAll("$1Fonts/");
        return s;
    }
}
