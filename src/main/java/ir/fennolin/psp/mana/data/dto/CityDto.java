/*
 * Holds a city's id and name, exposed through getters only.
 */
package ir.fennolin.psp.mana.data.dto;

public class CityDto {

    private int id;

    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
