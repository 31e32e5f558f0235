package sg.vallavio.config;

/**
 * Base of the entries of a config or API list (e.g. ChartItem in a ChartItemsContainer).
 */
public abstract class ConfigItem {
}
