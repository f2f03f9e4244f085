/*
 * Holds a list of transaction responses in chargeList together with total, a count stored on its
 * own and not derived from the list's size.
 */
package ir.fennolin.psp.mana.data.dto;

import java.util.ArrayList;

public class TransactionListDto {
	private ArrayList<TransactionResponseDto> chargeList;
	private int total;

	public ArrayList<TransactionResponseDto> getChargeList() {
		return chargeList;
	}

	public void setChargeList(ArrayList<TransactionResponseDto> chargeList) {
		this.chargeList = chargeList;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}
