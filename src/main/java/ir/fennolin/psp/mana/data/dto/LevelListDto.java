package ir.fennolin.psp.mana.data.dto;

import ir.fennolin.psp.mana.dao.NewLevel;

import java.util.List;

/**
 * Holds a list of NewLevel, which is null until set.
 */
public class LevelListDto {
    private List<NewLevel> levelList;

    public List<NewLevel> getLevelList() {
        return levelList;
    }
}
