/*
 * Holds one list of CountryDto in the provinces field, read and replaced through getCountris and
 * setCountris. The reference is stored as passed, with no copy.
 */
package ir.fennolin.psp.mana.data.dto;

import java.util.List;

public class CountryListDto {

    private List<CountryDto> provinces;

    public List<CountryDto> getCountris() {
        return provinces;
    }

    public void setCountris(List<CountryDto> provinces) {
        this.provinces = provinces;
    }
}
