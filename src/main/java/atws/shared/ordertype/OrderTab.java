/*
 * Names the orders and trades tabs, each with a fixed numeric code.
 */
package atws.shared.ordertype;

public enum OrderTab {
	ORDERS(0), TRADES(1);

	public int getCode() {
		return code;
	}

	private int code;

	private OrderTab(int code) {
		this.code = code;
	}
}
