package ir.fennolin.psp.mana.data.dto;

/**
 * An entry of TransactionListDto's chargeList. Nothing reads that list, so no field is declared.
 */
public class TransactionResponseDto {
}
