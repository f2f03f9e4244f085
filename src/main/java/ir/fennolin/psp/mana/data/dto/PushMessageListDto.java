/*
 * A named ArrayList of PushMessageDto, giving the list a concrete type of its own.
 */
package ir.fennolin.psp.mana.data.dto;

import java.util.ArrayList;

public class PushMessageListDto extends ArrayList<PushMessageDto> {
}
