/*
 * Recharge offer list: a promotion string plus sale tiers, each pairing a price with a diamond
 * amount.
 */
package com.obnovan.mouse.bean;

import java.util.List;

public class RechargeList {

	private String promotion;

	private List<Sale> sale;

	public void setPromotion(String promotion) {
		this.promotion = promotion;
	}

	public String getPromotion() {
		return promotion;
	}

	public void setSale(List<Sale> sale) {
		this.sale = sale;
	}

	public List<Sale> getSale() {
		return sale;
	}

	/**
	 * Sale is an inner class rather than a static nested one, so each instance is tied to an
	 * enclosing RechargeList and cannot be created without one.
	 */
	public class Sale {
		private int price;
		private int diamond;

		public void setDiamond(int diamond) {
			this.diamond = diamond;
		}

		public int getDiamond() {
			return diamond;
		}

		public void setPrice(int price) {
			this.price = price;
		}

		public int getPrice() {
			return price;
		}
	}
}
