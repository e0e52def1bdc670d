/*
 * Lists the reading order (spine) of an EPUB package file as a table, lets the user reorder it,
 * and writes it back. The spine and manifest are read from the project's OPF into the shared
 * `spineItems` list, which is also the table's input. Drag-and-drop and the move helpers change
 * only that in-memory list. `saveOrder` rebuilds the file's spine from the list. Add and remove go
 * straight to the OPF (and NCX when present) through `OpfNcxUpdater` and then re-read the file.
 * The preview button opens the OPF in an editor part and hands its path to the preview part.
 */
package kr.co.galnetra.epub.solution.parts;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.galnetra.epub.solution.preferences.EpubPreferenceManager;
import kr.co.galnetra.epub.solution.utils.EpubBuildUtil;
import kr.co.galnetra.epub.solution.utils.OpfNcxUpdater;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.services.EMenuService;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableItem;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EpubOpfSpinePart {

    @Inject
    private EMenuService menuService;

    /**
     * Created in `createComposite`; every other method uses it, so none of them may run before the
     * part is constructed.
     */
    private TableViewer viewer;

    /**
     * Set once by `loadOpfFromActiveEditor`; `refresh` and `addItem` do nothing while it is null.
     */
    private IFile currentOpf;
    private IFile currentNcx;

    /**
     * Holds the current spine order, one entry per spine itemref that has a matching manifest
     * item. The same list object is the viewer input, so in-place edits show after
     * `viewer.refresh()`.
     */
    private List<OpfItem> spineItems = new ArrayList<>();
    private Map<TableItem, TableEditor> editorMap = new HashMap<>();
    
    
    /**
     * Drag and drop use move semantics with `LocalSelectionTransfer`, which carries the selection
     * inside the running workbench rather than as serialized data.
     */
    int operations = DND.DROP_MOVE;
    Transfer[] transferTypes = new Transfer[] { LocalSelectionTransfer.getTransfer() };

    @Inject
    @Optional
    private MApplication application;
	
    @Inject
    private EPartService partService;
    
    @Inject
    private EModelService modelService;

    @Inject
    @Optional
    private MDirtyable dirty;

    
    /**
     * Builds the table, wires drag-and-drop reordering, loads the spine, registers the context
     * menu and adds the preview and save buttons. The spine loads after the viewer gets its
     * content provider, because `refresh` calls `setInput`.
     */
    @PostConstruct
    public void createComposite(Composite parent, EPartService partService) {
        parent.setLayout(new GridLayout(1, false));
        Color backgroundColor = new Color(parent.getDisplay(), 220, 235, 250);

        // Create the TableViewer
        viewer = new TableViewer(parent, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
        viewer.getTable().setHeaderVisible(true);
        viewer.getTable().setLinesVisible(true);
        viewer.getTable().setHeaderBackground(backgroundColor);

        // Layout data
        GridData gd = new GridData(GridData.FILL_BOTH);
        viewer.getControl().setLayoutData(gd);

        createColumns();

        viewer.setContentProvider(ArrayContentProvider.getInstance());
        viewer.setLabelProvider(new TableLabelProvider());
        
        
        // The drag source and the drop adapter are attached to the same viewer, so the only drags
        // handled are rows moved within this table.
        viewer.addDragSupport(operations, transferTypes, new DragSourceAdapter() {
			@Override
			public void dragSetData(DragSourceEvent event) {
				event.data = viewer.getSelection();
			}

			@Override
			public void dragStart(DragSourceEvent event) {
				// Cancels the drag when no row is selected. The selection is also stored in the
				// transfer singleton, because `performDrop` reads it from there rather than from
				// the event data.
				event.doit = !viewer.getSelection().isEmpty();
				
				LocalSelectionTransfer.getTransfer().setSelection(viewer.getSelection());
			}
        });
        
        // Reorders spine items by moving the dragged item before/after the drop target
        viewer.addDropSupport(operations, transferTypes, new ViewerDropAdapter(viewer) {
			@Override
			public boolean performDrop(Object data) {
				
				ISelection selection = LocalSelectionTransfer.getTransfer().getSelection();
				
				if(selection != null && !selection.isEmpty()) {
					// Only the first selected row is moved, even when several rows are selected.
					Object dragged = ((IStructuredSelection) selection).getFirstElement();
					
					if(dragged instanceof OpfItem) {
						OpfItem draggedItem = (OpfItem) dragged;
						// Defaults to the end of the list. A drop onto the middle of a row
						// (neither before nor after) or onto empty table space keeps this value
						// and appends the item.
						int targetIndex = spineItems.size();
						
						Object target = getCurrentTarget();
						
						if(target instanceof OpfItem) {
							int index = spineItems.indexOf(target);
							int draggedIndex = spineItems.indexOf(draggedItem);
							// Removing the dragged item first shifts every later item down by one,
							// so a target after it is corrected. Example: with [A,B,C,D], dragging
							// A after D gives index 3, corrected to 2, target 3. After removal the
							// list is [B,C,D], and inserting at 3 yields [B,C,D,A].
							if(draggedIndex >= 0 && draggedIndex < index) {
								index--;
							}
							if(getCurrentLocation() == LOCATION_BEFORE) {
								targetIndex = index;
							}
							else if(getCurrentLocation() == LOCATION_AFTER) {
								targetIndex = index + 1;
							}
						}
						
						spineItems.remove(draggedItem);
						
						// The default target was taken before removal, so it can be one past the
						// shrunken list. Clamping keeps `add` within range.
						if(targetIndex > spineItems.size()) {
							targetIndex = spineItems.size();
						}
						
						spineItems.add(targetIndex, draggedItem);
						viewer.refresh();
						return true;
					}
				}
				
				return false;
			}

			@Override
			public boolean validateDrop(Object target, int operation, TransferData transferType) {
				
				return true;
			}
        });

        // Load the project's content.opf
        loadOpfFromActiveEditor();
        
        // Register the context menu
        menuService.registerContextMenu(viewer.getControl(), "kr.co.galnetra.epub.solution.parts.EpubOpfSpinePart");

        // Button area
        Composite buttonComposite = new Composite(parent, SWT.NONE);
        buttonComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
        buttonComposite.setLayout(new RowLayout(SWT.HORIZONTAL));

        Button previewButton = new Button(buttonComposite, SWT.PUSH);
        previewButton.setText("\ud30c\uc77c\ubcf4\uae30");
        previewButton.addListener(SWT.Selection, e -> previewOpf());
        Button saveButton = new Button(buttonComposite, SWT.PUSH);
        saveButton.setText("\uc800\uc7a5\ud558\uae30");
        saveButton.addListener(SWT.Selection, e -> saveOrder());
    }

    /**
     * Creates four centred, resizable columns. Both this per-column provider and
     * `TableLabelProvider` map columns 0 to 3 to id, href, media type and linear.
     */
    private void createColumns() {
        String[] titles = { "ID", "Href", "Media Type", "Linear" };
        int[] widths = { 120, 200, 200, 80 };

        for (int i = 0; i < titles.length; i++) {
            TableViewerColumn col = new TableViewerColumn(viewer, SWT.CENTER);
            col.getColumn().setText(titles[i]);
            col.getColumn().setWidth(widths[i]);
            col.getColumn().setResizable(true);
            
            // Copied into a final local so the anonymous provider captures this column's number
            // rather than the changing loop variable.
            final int index = i;
            
            col.setLabelProvider(new ColumnLabelProvider() {
                public String getText(Object element) {
                    OpfItem item = (OpfItem) element;
                    switch (index) {
                        case 0: return item.id;
                        case 1: return item.href;
                        case 2: return item.mediaType;
                        case 3: return item.linear;
                        default: return "";
                    }
                }
            });
        }
    }


    
    /**
     * Swaps the item with its predecessor and marks the part dirty. The first item, or an item not
     * in the list (index -1), is left in place.
     */
    private void moveUp(OpfItem item) {
        int index = spineItems.indexOf(item);
        if (index > 0) {
            spineItems.remove(index);
            spineItems.add(index - 1, item);
            viewer.refresh();
            dirty.setDirty(true);
            
        }
    }

    /**
     * Mirror of `moveUp`; the last item stays where it is.
     */
    private void moveDown(OpfItem item) {
        int index = spineItems.indexOf(item);
        if (index < spineItems.size() - 1) {
            spineItems.remove(index);
            spineItems.add(index + 1, item);
            viewer.refresh();
            dirty.setDirty(true);
        }
    }

	 /**
	  * Finds the OPF and NCX under fixed paths in the project named in the preferences, then loads
	  * the spine. The folder is used only to reach its project, so both files resolve from the
	  * project root.
	  */
	 private void loadOpfFromActiveEditor() {
	  
	  String projectName = EpubPreferenceManager.getInstance().getProjectName();
      IFolder iFolder =
      ResourcesPlugin.getWorkspace().getRoot().getProject(projectName)
      
      .getFolder("OEBPS/Text");
	  
	  IProject project = iFolder.getProject();
	  
	  IFile file = project.getFile("OEBPS/content.opf");
	   
	  System.out.println("file : " + file);
       
	   if (file != null) {
          currentOpf = file;
          currentNcx = project.getFile("OEBPS/toc.ncx");
         
           refresh();
        }
    }

    /**
     * Re-reads the spine from disk, replacing whatever order is in memory. Any exception, such as
     * an OPF without a manifest or spine element, is only printed.
     */
    private void refresh() {
        if (currentOpf == null) return;
        
        System.out.println("refresh() : " + currentOpf);

        try {
            spineItems.clear();
            Document doc = OpfNcxUpdater.loadXml(currentOpf);

            Element manifest = (Element) doc.getElementsByTagName("manifest").item(0);
            Element spine = (Element) doc.getElementsByTagName("spine").item(0);

            // Manifest items are indexed by id so each spine reference resolves in one lookup. If
            // ids repeat, the last item with that id wins.
            HashMap<String, Element> manifestMap = new HashMap<>();
            NodeList manifestItems = manifest.getElementsByTagName("item");
            for (int i = 0; i < manifestItems.getLength(); i++) {
                Element item = (Element) manifestItems.item(i);
                manifestMap.put(item.getAttribute("id"), item);
            }

            NodeList refs = spine.getElementsByTagName("itemref");
            for (int i = 0; i < refs.getLength(); i++) {
                String idref = ((Element) refs.item(i)).getAttribute("idref");
                // DOM `getAttribute` returns an empty string for a missing attribute, so `linear`
                // is never null. `saveOrder` relies on that when it skips empty values.
                String linear = ((Element) refs.item(i)).getAttribute("linear"); 
                Element manifestItem = manifestMap.get(idref);
                // Itemrefs whose idref names no manifest item are left out of the table. Such
                // itemrefs are also gone after the next save.
                if (manifestItem != null) {
                    spineItems.add(new OpfItem(
                        idref,
                        manifestItem.getAttribute("href"),
                        manifestItem.getAttribute("media-type"),
                        linear,
                        true)
                    );
                }
            }

            viewer.setInput(spineItems);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isExclude(String name) {
    	String lower = name.toLowerCase();
    	if(lower.equals("cover_xhtml") || 
    	   lower.endsWith("publisher_xhtml") ||
    	   lower.endsWith("copyright_xhtml") ||
    	   lower.endsWith("nav_xhtml")
    	) {
    		return true;
    	}
    	return false;
		
	}

	/**
	 * Asks for an href, adds it to the OPF under a generated id, adds a matching NCX navPoint when
	 * the NCX exists, then reloads. Cancelling the dialog changes nothing.
	 */
	public void addItem() {
        if (currentOpf == null) return;

        InputDialog dlg = new InputDialog(viewer.getTable().getShell(), "Add", "Enter href:", "", null);
        if (dlg.open() == InputDialog.OK) {
            try {
                String href = dlg.getValue();
                // The id is "item" followed by the current time in milliseconds.
                String id = "item" + System.currentTimeMillis();
                String type = OpfNcxUpdater.getMediaType(href);
                boolean isXhtml = href.endsWith(".xhtml");
                boolean addToScripted = true;
                boolean addToLinearNo = false;

                OpfNcxUpdater.addFileToOpf(currentOpf, id, href, type, isXhtml, addToScripted, addToLinearNo);


                if (currentNcx != null && currentNcx.exists()) {
                    // The play order is the clock modulo 100000; for example, a time ending in
                    // 1234567 gives 34567.
                    int order = (int) (System.currentTimeMillis() % 100000);
                    OpfNcxUpdater.addNavPointToNcx(currentNcx, id, href, order);
                }

                refresh();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

	  /**
	   * Deletes the first selected row's file entry from the OPF by id and href, and its navPoint
	   * from the NCX by href, then reloads. With nothing selected, `elem` is null and nothing
	   * happens.
	   */
	  public void removeItem() {
		  
		  try {
		  
			  IStructuredSelection sel = (IStructuredSelection)viewer.getStructuredSelection();
		  
			  Object elem = sel.getFirstElement();
		  
			  if(elem instanceof OpfItem) { 
				  OpfItem it = (OpfItem)elem;
		  
				  OpfNcxUpdater.removeFileFromOpf(currentOpf, it.id, it.href);
		  
				  if(currentNcx != null && currentNcx.exists()) { OpfNcxUpdater.removeNavPointFromNcx(currentNcx, it.href); }
				  refresh();
		  	  }
		  } 
		  catch(NullPointerException npe) {
		  	 
		  }
		  catch(Exception ex) 
		  	{ ex.printStackTrace(); }
		  
	  }

    /**
     * Writes the in-memory order back to the OPF: all existing itemrefs are dropped and one is
     * appended per list entry, carrying its idref and any non-empty linear value. The file is then
     * re-read, so the table shows exactly what was saved.
     */
    public void saveOrder() {
        try {
            Document doc = OpfNcxUpdater.loadXml(currentOpf);
            Element spine = (Element) doc.getElementsByTagName("spine").item(0);

            NodeList refs = spine.getElementsByTagName("itemref");
            // `getElementsByTagName` returns a live list that shrinks as nodes are removed, so
            // removal runs from the end to keep the remaining indices valid.
            for (int i = refs.getLength() - 1; i >= 0; i--) {
                spine.removeChild(refs.item(i));
            }
            
            for (OpfItem it : spineItems) {
                Element ir = doc.createElement("itemref");
                ir.setAttribute("idref", it.id);
                if (!it.linear.isEmpty()) ir.setAttribute("linear", it.linear); // 읽어 온 linear 를 잃지 않는다
                spine.appendChild(ir);
            }

            OpfNcxUpdater.saveXml(currentOpf, doc);
            
            // `refresh` clears the list again itself, so the order after saving comes only from
            // the file just written.
            spineItems.clear();
            
            refresh();
            
            MessageDialog.openInformation(viewer.getTable().getShell(), "\uc800\uc7a5\ub428", "Spine \uc21c\uc11c\uac00 \uc800\uc7a5\ub418\uc5c8\uc2b5\ub2c8\ub2e4.");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the OPF in the editor stack and the preview part. An editor already showing the same
     * path is reused; otherwise a new editor part is created.
     */
    private void previewOpf() {
        System.out.println("filePath editorId : " + "kr.co.galnetra.epub.solution.parts.epubeditorpart");
        System.out.println("partService : " + partService);
        // The workspace-relative full path is appended to the project path, giving the key that
        // open editors are matched on.
        String filePath = EpubBuildUtil.getProjectPath()+this.currentOpf.getFullPath().toString();
        
        System.out.println("filePath : " + filePath);
        
        String editorId = "kr.co.galnetra.epub.solution.parts.epubeditorpart";
    	
	    // Reuse an editor part already showing this file
	    for(MPart part : partService.getParts()) {
	    	if(editorId.equals(part.getElementId())) {
	    		
	    		// Editors are matched by the path stored in their persisted state. `put` below
	    		// stores it for new parts, so a second click finds the first editor.
	    		String openedPath = (String) part.getPersistedState().get("filePath");
	    		
	    		if(filePath.equals(openedPath)) {
	    			partService.showPart(part, EPartService.PartState.ACTIVATE);
	    			
	    			EpubEditorPart editor = (EpubEditorPart) part.getObject();
	    			if(editor != null) {
	    				editor.onFocus();
	    				editor.setFilePath(filePath);
	    			}
	    			return;
	    		}
	    	}
	    }
    	
    	
    	// A new part is given the editor id, a contribution class and the path before it is added
    	// to the stack. Its element id is what the reuse loop above matches on.
    	MPart editorPart = partService.createPart(editorId);
    	
    	editorPart.setElementId(editorId);
    	
    	editorPart.setContributionURI("bundleclass://epubtest03/kr.co.galnetra.epub.solution.parts.EpubEditorPart");
    	editorPart.getPersistedState().put("filePath", filePath);
    	editorPart.getTags().add("Editor");
    	
    	String partStackId = "kr.co.galnetra.epub.solution.parts.editpartstack";
        MPartStack partStack = (MPartStack) modelService.find(partStackId, application);
        
    	
        // If the stack id is not in the application model, the new part is never added or shown,
        // but the preview step below still runs.
        if(partStack != null) {
            partStack.getChildren().add(editorPart);
            partService.showPart(editorPart, EPartService.PartState.ACTIVATE);
        } else {
            System.out.println("PartStack with ID " + partStackId + " not found.");
        }
    
        MPart previewPart  = partService.showPart("kr.co.galnetra.epub.solution.parts.previewpart", EPartService.PartState.VISIBLE);
        
        if(previewPart != null) {
        	Object object = previewPart.getObject();

        	// The path is passed only when the part's object is a preview part; a part not yet
        	// rendered has a null object and is skipped.
        	if(object instanceof EpubPreviewPart) {
        		EpubPreviewPart preview = (EpubPreviewPart) object;
        		
        		preview.setPreviewContent(filePath);
        	}
        }
    }
    
    /**
     * One spine entry: the manifest id, href and media type plus the itemref's linear value.
     * `refresh` sets `inSpine` to true for every entry it builds.
     */
    static class OpfItem {
        String id, href, mediaType, linear;
        boolean inSpine;
        OpfItem(String i, String h, String m, String linear, boolean s) {
            id = i; href = h; mediaType = m; this.linear = linear; inSpine = s;
        }
    }

    /**
     * Column-indexed text for the same four fields as the column providers. Any column past 3
     * shows an empty string, and no images are drawn.
     */
    static class TableLabelProvider extends LabelProvider implements org.eclipse.jface.viewers.ITableLabelProvider {
        public String getColumnText(Object e, int col) {
            OpfItem it = (OpfItem) e;
            switch (col) {
                case 0: return it.id;
                case 1: return it.href;
                case 2: return it.mediaType;
                case 3: return it.linear;
                default: return "";
            }
        }
        public Image getColumnImage(Object o, int c) { return null; }
    }
}
