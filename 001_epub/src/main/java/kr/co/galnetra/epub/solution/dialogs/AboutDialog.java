/*
 * Builds a white About box on the usual JFace Dialog lifecycle. create() sets the shell's
 * background, title and a small icon. createDialogArea stacks logo, title, version text, a
 * stretching spacer and a bottom credit line in one grid column. Each image is found as a bundle
 * entry, resolved to a file URL and read from disk by path, and is disposed when the widget that
 * owns it is disposed; the logo is also disposed in close(), and isDisposed guards keep the second
 * disposal from running. The button bar has a single default button, and pressing it closes the
 * dialog.
 */
package kr.co.galnetra.epub.solution.dialogs;

import java.io.IOException;
import java.net.URL;

import kr.co.galnetra.epub.solution.utils.EpubBuildUtil;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;

public class AboutDialog extends Dialog {

	/**
	 * Created in createDialogArea and freed by whichever runs first, the container's dispose
	 * listener or close().
	 */
	Image logoImage;
	
	public AboutDialog(Shell parentShell) {
		super(parentShell);
	}
	
	@Override
	public void create() {
		// getShell() only returns a shell after super.create() has built it, so this call must
		// come first.
		super.create();

		getShell().setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));

		// 대화창 아이콘 설정
		try {
			Bundle bundle = Platform.getBundle("epubtest03");
			URL url = FileLocator.find(bundle, new Path("icons/gomsbook_16.png"), null);
			URL fileUrl = null;
			try {
				// Image(Display, String) reads from a file-system path, so the bundle URL is first
				// turned into a file: URL. If that fails, fileUrl stays null, getPath below
				// throws, and the outer catch only prints, leaving the shell without icon or title
				// text.
				fileUrl = FileLocator.toFileURL(url);
			} catch (IOException e) {
				e.printStackTrace();
			}

			Image dialogIconImage = new Image(Display.getDefault(), fileUrl.getPath());
			getShell().setImage(dialogIconImage);
			getShell().setText("GomsBook Editor");

			// Ties the icon's lifetime to the shell so the native image is released when the
			// dialog goes away.
			getShell().addListener(SWT.Dispose, event -> {
                if (dialogIconImage != null && !dialogIconImage.isDisposed()) {
					dialogIconImage.dispose();
				}
			});
		} catch (NullPointerException e) {
			System.out.println("e : " + e.toString());
		}

	}
	
	@Override
	protected Control createDialogArea(Composite parent) {

		Color white = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);

		Composite container = (Composite) super.createDialogArea(parent);
		container.setBackground(white);
		GridLayout gridLayout = new GridLayout(1, false);
		container.setLayout(gridLayout);
		
		// The logo comes from the bundle named by EpubBuildUtil.getProjectName(), while the icon
		// above uses a fixed bundle name.
		String projectName = EpubBuildUtil.getProjectName();
		
		Bundle bundle = Platform.getBundle(projectName);
		URL url = FileLocator.find(bundle, new Path("icons/256x256_32bit.bmp"), null);
		URL fileUrl = null;
		try {
			fileUrl = FileLocator.toFileURL(url);
		} catch (IOException e) {
			e.printStackTrace();
		}
		logoImage = new Image(Display.getDefault(), fileUrl.getPath());
		Label logo = new Label(container, SWT.NONE);
		logo.setImage(logoImage);
		logo.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));

		Label title = new Label(container, SWT.NONE);
		title.setText("GomsBook Editor");
		title.setFont(parent.getDisplay().getSystemFont());
		title.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
		title.setBackground(white);

		Label msg = new Label(container, SWT.WRAP);
		msg.setText(
				"Version: 2025-06\n" +
						"Eclipse Rich Client Platform based application.\n");
		msg.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		msg.setBackground(white);

		Label separator = new Label(container, SWT.NONE);
		// This empty label grabs all spare vertical space, which pushes the developer line to the
		// bottom of the fixed-height dialog.
		GridData separatorGd = new GridData(SWT.FILL, SWT.FILL, true, true);
		separator.setBackground(white);
		separator.setLayoutData(separatorGd);

		Label developer = new Label(container, SWT.NONE);
		developer.setText("Created by Hong Gildong. developer@mail.example");
		developer.setLayoutData(new GridData(SWT.CENTER, SWT.BOTTOM, true, false));
		developer.setBackground(white);

		container.addListener(SWT.Dispose, event -> {
            if (logoImage != null && !logoImage.isDisposed()) {
				logoImage.dispose();
			}
		});

		return container;
	}
	
	// return the initial size of the dialog
	@Override
	protected Point getInitialSize() {
		// Fixed 400×500 size, independent of how much room the content needs.
		return new Point(400, 500);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The one button uses YES_ID, and passing true makes it the default button, so Enter
		// presses it.
		createButton(
				parent,
				IDialogConstants.YES_ID,
				"확인",
				true);
	}
	
	@Override
	protected void buttonPressed(int buttonId) {
		// YES and NO both close the dialog, and any other id falls through to the standard Dialog
		// handling.
		if (buttonId == IDialogConstants.YES_ID) {
			System.out.println("예 버튼 클릭됨");
			close();
		}
		else if (buttonId == IDialogConstants.NO_ID) {
			System.out.println("아니오 버튼 클릭됨");
			close();
		} 
		else {
			super.buttonPressed(buttonId);
		}
	}

	@Override
	public boolean close() {
		// 이미지 해제 (리소스 누수 방지)
		if (logoImage != null && !logoImage.isDisposed()) {
			// super.close() disposes the shell and fires the container listener, which skips the
			// image because it is already disposed here.
			logoImage.dispose();
		}
		return super.close();
	}
}
