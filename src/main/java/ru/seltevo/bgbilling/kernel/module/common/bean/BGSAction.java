package ru.seltevo.bgbilling.kernel.module.common.bean;

/**
 * Действие компонента под контролем прав (таблица bgs_action): код компонента ("0" - ядро, код
 * модуля или "p" и код плагина), код действия в нём и название. В наборе прав записывается как
 * "mid_actionID".
 */
public class BGSAction
{
    /**
     * Kept as a string because plugin codes carry the "p" prefix.
     */
    public String mid;

    public String actionID;

    public String title;
}
