/*
 * A Swing window that fetches one image by numeric id from a chosen warehouse and shows it beside
 * its tags. The combo box listener records the selected warehouse name. The button handler reuses
 * or reopens a warehouse through getWarehouse, fetches the tagged image, decodes its bytes with
 * ImageIO through the shared buffer, and shrinks the image if its longer side exceeds 295 pixels.
 * A 300 by 300 canvas then draws the image centred. The warehouse handle and the buffer persist
 * across clicks.
 */
package com.midadex.isimilar.util.gui;

import com.midadex.isimilar.SimilarException;
import com.midadex.isimilar.TaggedImage;
import com.midadex.isimilar.admin.Configurations;
import com.midadex.isimilar.admin.SimilarKeeper;
import com.midadex.isimilar.io.MemoryDataInput;
import com.midadex.isimilar.io.SimilarWarehouse;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * Used for showing iSimilar content image for all warehouses.
 */
public class ImageFrame extends JFrame {

    private static final long serialVersionUID = -6192794611081723961L;

    static{
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
		} 
	}
	
	private SimilarKeeper keeper;
	private JTextField imageId;
	private JTextArea tags;
	private JComboBox warehouses;
	
	private SimilarWarehouse warehouse;
	private String selectedWarehouse;
	
	/**
	 * Reused for every lookup; each click loads it with the fetched image's bytes and size before
	 * ImageIO reads from it.
	 */
	private MemoryDataInput buffer = new MemoryDataInput();
	
	public ImageFrame(){
		keeper = SimilarKeeper.getInstance();
		warehouse = null;
		selectedWarehouse = null;
		imageId = new JTextField(15);
		tags = new JTextArea(16,20);
		warehouses = new JComboBox(keeper.getProfiler().listWarehouses().toArray());
		init();
		this.setVisible(true);
	}
	
	private static class ImageCanvas extends Canvas{
        private static final long serialVersionUID = 3245172552205653861L;
        private Image image = null;
		private final int width = 300;
		private final int hight = 300;
		public ImageCanvas(){
			this.setSize(width, hight);
		}
		
		public void setContent(Image image){
			this.image = image;
		}
		
		/**overrides
		 * @see java.awt.Canvas#paint(java.awt.Graphics)
		 */
		@Override
		public void paint(Graphics g) {
			if(image==null) return;
			// Centres the image in the fixed area, e.g. an image 200 wide gets an x offset of
			// (300-200)/2 = 50.
			int wPos = (width-image.getWidth(null))/2;
			int hPos = (hight-image.getHeight(null))/2;
			g.drawImage(image, wPos, hPos, null);
		}
	}
	
	private void init(){
		this.setTitle("iSimilar - Powered by jdoe");
		Container mainPanel = getContentPane();
		mainPanel.setLayout(new BorderLayout());
		ImageCanvas canvas = new ImageCanvas();
		mainPanel.add(canvas, BorderLayout.CENTER);
		tags.setLineWrap(true);
		tags.setEditable(false);
		mainPanel.add(tags,BorderLayout.EAST);
		
		JButton button = new JButton("Get image");
		button.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e) {
				Image image = null;
				try {
				    SimilarWarehouse warehouse = getWarehouse();
					// parseLong throws on empty or non-numeric text, and the catch below shows
					// that message in a dialog.
					TaggedImage tinyImage = warehouse.getTaggedTiny(Long.parseLong(imageId.getText()));
					if (tinyImage != null) {
						// With no image bytes only the tags are updated, and the canvas keeps
						// showing its previous image.
						if(tinyImage.imageBytes()!=null){
						    buffer.setBuffer(tinyImage.imageBytes(), tinyImage.size());
							image = ImageIO.read(buffer);
						}
						tags.setText(tinyImage.toString());
					} else {
						JOptionPane.showMessageDialog(ImageFrame.this, "Image not founded");
					}
				} catch (Exception ex) {
				    ex.printStackTrace();
					JOptionPane.showMessageDialog(ImageFrame.this, ex.getMessage());
				}
				if(image!=null){
					// The longer side decides the factor, e.g. a 590 by 400 image gets 295/590 =
					// 0.5 and becomes 295 by 200, inside the 300 by 300 canvas. The cast in
					// compressImage holds because ImageIO.read returns a BufferedImage.
					int max = Math.max(image.getHeight(null),image.getWidth(null));
					if(max > 295){
						image = compressImage(image,295.0F/max);
					}
					canvas.setContent(image);
					canvas.repaint();
				}
			}
		});
		JPanel p = new JPanel();
		warehouses = new JComboBox(keeper.getProfiler().listWarehouses().toArray());
		warehouses.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e) {
				selectedWarehouse = (String)((JComboBox)e.getSource()).getSelectedItem();
			}
			
		});
		// Selecting index 0 fires the listener above, so selectedWarehouse is set before the first
		// lookup. An empty warehouse list makes this call throw.
		warehouses.setSelectedIndex(0);
		p.add(warehouses);
		p.add(imageId);
		p.add(button);
		mainPanel.add(p,BorderLayout.SOUTH);
		
		this.pack();
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	}
	
	/**
	 * Keeps at most one warehouse open. The first call opens the selected name. Later calls return
	 * the cached handle, unless the selection changed; then the old warehouse is closed before the
	 * new one is opened.
	 */
	private SimilarWarehouse getWarehouse() throws SimilarException, IOException {
		if (warehouse == null) {
			warehouse = SimilarWarehouse.open(selectedWarehouse);
		} else {
			if (!warehouse.name().equals(selectedWarehouse)) {
				warehouse.close();
				warehouse = SimilarWarehouse.open(selectedWarehouse);
			}
		}
		return warehouse;
	}

	/**
	 * Scales the image by the given factor.
	 * @see java.awt.image.AffineTransformOp
	 */
	public static BufferedImage compressImage(Image src,float factor){
		// Nearest-neighbour scaling by the same factor on both axes; the null destination makes
		// filter create a new image of the scaled size.
		AffineTransformOp tran = new AffineTransformOp(
				AffineTransform.getScaleInstance(factor,factor), 
				AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
		return tran.filter((BufferedImage)src, null);
	}
	
	public static void main(String[] args) throws IOException {
		Configurations.setRootUri("hdfs://namenode.example:54321/iSimilar_v2/conf");
        // The keeper is initialised only once, after the configuration root is set, because the
        // frame's constructor calls SimilarKeeper.getInstance().
        if(!SimilarKeeper.isInited()) SimilarKeeper.init(Configurations.getConfig("isimilar-core.properties")); 
		new ImageFrame();
	}
}
