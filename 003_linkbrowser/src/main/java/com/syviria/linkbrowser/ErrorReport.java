/*
 * Internal frame titled "Bracket Report" that shows one message line and an OK button which hides
 * it again. The constructor builds the components once. showDialog replaces the label text, shows
 * the frame and places it near the top of the given panel, so the same instance can be shown again
 * and again.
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
 * Error report dialog.
 * 
 */
public class ErrorReport extends JInternalFrame {

	LBEdge lbEdge;
	TGPanel tgPanel;

	private JTextField tfEdgeColor;
	private JLabel lblEdgeColor;
	private JButton lastEdgeColorButton;
	private JComboBox cboEdgeType;
	private JTextField tfEdgeLength;
	public String errorstr;

	/** Creates new form ErrorReport */
	public ErrorReport(TGPanel tgp) {
		super("Bracket Report");
		tgPanel = tgp;
		setClosable(true);
		// Closing only hides the frame, which lets showDialog reuse it.
		setDefaultCloseOperation(JInternalFrame.HIDE_ON_CLOSE);
		// With no layout manager, each component is placed by its own bounds.
		getContentPane().setLayout(null);
		setSize(new Dimension(430, 170));
		setPreferredSize(new Dimension(430, 170));

		initComponents();
	}

	/**
	 * The frame is centred across the panel width and kept 10 pixels from the top: a panel 830
	 * wide gives x = (830 - 430) / 2 = 200.
	 */
	public void showDialog(String error) {
		lbl.setText(error);
		setVisible(true);
		//(CENTER PLACEMENT OF THE Dialog IN TGPANEL)
		setLocation((tgPanel.getWidth() - getWidth()) / 2, 10); 

		lastEdgeColorButton = null;
		
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private JButton cmdCancel;
	private JButton cmdOK;
	private JLabel lbl;

	private void initComponents() {

		cmdCancel = new javax.swing.JButton();
		cmdOK = new javax.swing.JButton();
        
        // errorstr has not been set when the constructor gets here, so the label's text comes from
        // showDialog.
        lbl = new JLabel(errorstr);
		lbl.setHorizontalAlignment(SwingConstants.RIGHT);
        getContentPane().add(lbl);
        lbl.setLocation(1,10);
        lbl.setSize(400,20);
		
	

  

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
