/*
 * A photo identified by its original path, with a checked flag, a size and a camera-mode flag.
 * Identity rests on the path alone: equals and hashCode ignore the other fields. A list or set
 * therefore treats two models with the same path as the same photo, whatever their checked state.
 */
package com.obnovan.mouse.bean;

import java.io.Serializable;

public class PhotoModel implements Serializable {
	private static final long serialVersionUID = 1L;
	private String originalPath;
	private boolean isChecked;
	private long imgSize;//照片大小
	private boolean bCameraModel;//是否是拍照模式

	public PhotoModel(String originalPath, boolean isChecked) {
		super();
		this.originalPath = originalPath;
		this.isChecked = isChecked;
	}

	/**
	 * isChecked starts as false here and in the no-argument constructor.
	 */
	public PhotoModel(String originalPath) {
		super();
		this.originalPath = originalPath;
	}

	public PhotoModel() {
		super();
	}

	public String getOriginalPath() {
		return originalPath;
	}

	public void setOriginalPath(String originalPath) {
		this.originalPath = originalPath;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public long getImgSize() {
		return imgSize;
	}

	public void setImgSize(long imgSize) {
		this.imgSize = imgSize;
	}

	/**
	 * Each change is printed to standard output before it is stored.
	 */
	public void setChecked(boolean isChecked) {
		System.out.println("checked " + isChecked + " for " + originalPath);
		this.isChecked = isChecked;
	}

	@Override
	public int hashCode() {
		// With a null path the result is 31 * 1 + 0 = 31; otherwise it is 31 plus the path's hash.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((originalPath == null) ? 0 : originalPath.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof PhotoModel))
			return false;
		PhotoModel other = (PhotoModel) obj;
		if (originalPath == null) {
			if (other.originalPath != null)
				return false;
		} else if (!originalPath.equals(other.originalPath))
			return false;
		return true;
	}

	public boolean isbCameraModel() {
		return bCameraModel;
	}

	public void setbCameraModel(boolean bCameraModel) {
		this.bCameraModel = bCameraModel;
	}
}
