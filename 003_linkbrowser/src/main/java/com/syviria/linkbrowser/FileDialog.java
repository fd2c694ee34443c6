/*
 * Internal frame titled "File dialog" whose message is fixed when it is built and which an OK
 * button hides again. showDialog makes it visible and places it near the top of the given panel.
 * Because closing only hides it, one instance can be shown repeatedly.
 */
package com.syviria.linkbrowser;

import com.syviria.graphlayout.TGPanel;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * File message dialog.
 * 
 */
public class FileDialog extends JInternalFrame {

	LBEdge lbEdge;
	TGPanel tgPanel;

	private JTextField tfEdgeColor;
	private JLabel lblEdgeColor;
	private JButton lastEdgeColorButton;
	private JComboBox cboEdgeType;
	private JTextField tfEdgeLength;

	/** Creates new form FileDialog */
	public FileDialog(TGPanel tgp,String errorstr) {
		super("File dialog");
		tgPanel = tgp;
		setClosable(true);
		setDefaultCloseOperation(JInternalFrame.HIDE_ON_CLOSE);
		getContentPane().setLayout(null);
		setSize(new Dimension(330, 170));
		setPreferredSize(new Dimension(330, 170));

		initComponents(errorstr);
	}

	public void showDialog() {

		setVisible(true);
		// Centred across the panel width and 10 pixels from the top: a panel 730 wide gives x =
		// (730 - 330) / 2 = 200.
		setLocation((tgPanel.getWidth() - getWidth()) / 2, 10); //(CENTER PLACEMENT OF THE Dialog IN TGPANEL)

		lastEdgeColorButton = null;
		
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private JButton cmdCancel;
	private JButton cmdOK;

	private void initComponents(String errorstr) {

		cmdCancel = new javax.swing.JButton();
		cmdOK = new javax.swing.JButton();

        // The message is right-aligned in a box 60 pixels wide at (5, 40); the null layout needs
        // these explicit bounds.
        JLabel lbl = new JLabel(errorstr);
		lbl.setHorizontalAlignment(SwingConstants.RIGHT);
        getContentPane().add(lbl);
        lbl.setBounds(5, 40, 60, 17);
        
	

  

		// The only button added is labelled OK and just hides the frame.
		cmdCancel.setText("OK");
		Action cancelAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {

				setVisible(false);
			}
		};
		cmdCancel.addActionListener(cancelAction);

		getContentPane().add(cmdCancel);
		cmdCancel.setBounds(105, 110, 80, 20);

	}

}
