package ir.fennolin.psp.mana.data.dto;

import java.util.List;

/**
 * A province with its cities, as listed for the profile form.
 */
public class CountryDto {

    private int id;

    private String name;

    private List<CityDto> cities;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<CityDto> getCities() {
        return cities;
    }
}
