/*
 * Describes one goods entry in a category: IDs, quality, currency, price, name, description, unit
 * and image references. It also carries a list of further entries of the same type.
 * setCategoryGoodsInfo builds a new entry from its arguments and appends it to that list without
 * touching the receiver's own fields, so one instance can serve as a container for a category's
 * goods while still holding its own values.
 */
package com.obnovan.mouse.bean;

import java.util.ArrayList;

public class CategoryGoodsInfo {
	/**
	 * Starts empty rather than null, so setCategoryGoodsInfo can append at once. The getter
	 * returns this same list object, so a caller that modifies the result changes this object's
	 * contents; setCategoryGoodsInfoList replaces the list entirely.
	 */
	private ArrayList<CategoryGoodsInfo> categoryGoodsInfoList = new ArrayList<CategoryGoodsInfo>();
	private int category_id;
	private int index;
	private int goods_quality;
	private int goods_currency;
	private int goods_id;
	private int price;
	private String goods_name;
	private String goods_desc;
	private String unit;
	private String bmp_32pix;
	private String gif_32pix;
	private String gif_best;//高等级的gif
	private String gif_better;//中等级的gif

	public String getGif_better() {
		return gif_better;
	}

	public void setGif_better(String gif_better) {
		this.gif_better = gif_better;
	}

	public String getGif_best() {
		return gif_best;
	}

	public void setGif_best(String gif_best) {
		this.gif_best = gif_best;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public CategoryGoodsInfo() {
	}

	/**
	 * The currency argument is stored in goods_currency. The image fields stay null and the nested
	 * list stays empty.
	 */
	public CategoryGoodsInfo(int category_id, int index, int goods_id,
			int goods_quality, int currency, int price, String goods_name,
			String goods_desc, String unit) {
		this.category_id = category_id;
		this.index = index;
		this.goods_id = goods_id;
		this.goods_quality = goods_quality;
		this.goods_currency = currency;
		this.price = price;
		this.goods_name = goods_name;
		this.goods_desc = goods_desc;
		this.unit = unit;
	}

	public String getBmp_32pix() {
		return bmp_32pix;
	}

	public void setBmp_32pix(String bmp_32pix) {
		this.bmp_32pix = bmp_32pix;
	}

	public int getGoods_quality() {
		return goods_quality;
	}

	public void setGoods_quality(int goods_quality) {
		this.goods_quality = goods_quality;
	}

	public int getGoods_currency() {
		return goods_currency;
	}

	public void setGoods_currency(int goods_currency) {
		this.goods_currency = goods_currency;
	}

	public String getGif_32pix() {
		return gif_32pix;
	}

	public void setGif_32pix(String gif_32pix) {
		this.gif_32pix = gif_32pix;
	}

	public ArrayList<CategoryGoodsInfo> getCategoryGoodsInfoList() {
		return categoryGoodsInfoList;
	}

	public void setCategoryGoodsInfoList(
			ArrayList<CategoryGoodsInfo> categoryGoodsInfoList) {
		this.categoryGoodsInfoList = categoryGoodsInfoList;
	}

	public int getCategory_id() {
		return category_id;
	}

	public void setCategory_id(int category_id) {
		this.category_id = category_id;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getGoods_id() {
		return goods_id;
	}

	public void setGoods_id(int goods_id) {
		this.goods_id = goods_id;
	}

	public String getGoods_name() {
		return goods_name;
	}

	public void setGoods_name(String goods_name) {
		this.goods_name = goods_name;
	}

	public String getGoods_desc() {
		return goods_desc;
	}

	public void setGoods_desc(String goods_desc) {
		this.goods_desc = goods_desc;
	}

	/**
	 * The argument order matches the constructor, where goodsId comes before goodsQuality, unlike
	 * the field declaration order.
	 */
	public void setCategoryGoodsInfo(int categoryId, int index, int goodsId,
			int goodsQuality, int currency, int price, String goodsName,
			String goodsDesc, String unit) {
		categoryGoodsInfoList.add(new CategoryGoodsInfo(categoryId, index,
				goodsId, goodsQuality, currency, price, goodsName, goodsDesc,
				unit));
	}

	/**
	 * gif_best, gif_better and the nested list are left out of this text.
	 */
	@Override
	public String toString() {
		return "CategoryGoodsInfo{" + "category_id=" + category_id
				+ ", index=" + index + ", goods_quality=" + goods_quality
				+ ", goods_currency=" + goods_currency + ", goods_id="
				+ goods_id + ", price=" + price + ", goods_name='" + goods_name
				+ '\'' + ", goods_desc='" + goods_desc + '\'' + ", unit='"
				+ unit + '\'' + ", bmp_32pix='" + bmp_32pix + '\''
				+ ", gif_32pix='" + gif_32pix + '\'' + '}';
	}
}
