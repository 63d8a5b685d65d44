/*
 * Keeps image file paths in a doubly linked chain so each node can load its bitmap and those far
 * enough to the left can be freed.
 */
package com.jalrolia.utils;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ImageNode {
	private ImageNode imageLeft;
	private ImageNode imageRigth;
	private Bitmap image;
	private String imagePath;

	public ImageNode(String path) {
		this.imagePath = path;
	}

	/**
	 * Follows right links recursively to the tail, then links the new node both ways.
	 */
	public void add(ImageNode imageNode) {
		if (imageRigth == null) {
			imageRigth = imageNode;
			imageNode.imageLeft = this;
		} else {
			imageRigth.add(imageNode);
		}

	}

	public void alloc() {
		// Loads synchronously through the shared image loader, so imagePath must be a plain file
		// path without a scheme.
		image = ImageLoader.getInstance().loadImageSync("file://" + imagePath);
	}

	public ImageNode getImageLeft() {
		return imageLeft;
	}

	public void setImageLeft(ImageNode imageLeft) {
		this.imageLeft = imageLeft;
	}

	public ImageNode getImageRigth() {
		return imageRigth;
	}

	public void setImageRigth(ImageNode imageRigth) {
		this.imageRigth = imageRigth;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	public void recycle() {
		// Frees the node three steps left, then repeats from it; called on node 5 it frees node 2
		// and stops, keeping bitmaps on the current node and its two left neighbours.
		if (this.imageLeft != null
				&& this.imageLeft.getImageLeft() != null
				&& this.imageLeft.getImageLeft().getImageLeft() != null
				&& this.imageLeft.getImageLeft().getImageLeft().getImage() != null) {
			ImageNode old = this.imageLeft.getImageLeft().getImageLeft();
			old.getImage().recycle();
			old.setImage(null);
			old.recycle();
		}
	}

}
