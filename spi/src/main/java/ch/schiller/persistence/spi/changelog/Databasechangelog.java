/*
 * Plain bean holding a changelog entry's execution order and its execution date, kept as an
 * unparsed string.
 */
package ch.schiller.persistence.spi.changelog;

public class Databasechangelog {
	private int orderexecuted;
	private String dateExecuted;

	public int getOrderexecuted() {
		return orderexecuted;
	}

	public void setOrderexecuted(int orderexecuted) {
		this.orderexecuted = orderexecuted;
	}

	public String getDateExecuted() {
		return dateExecuted;
	}

	public void setDateExecuted(String dateExecuted) {
		this.dateExecuted = dateExecuted;
	}
}
