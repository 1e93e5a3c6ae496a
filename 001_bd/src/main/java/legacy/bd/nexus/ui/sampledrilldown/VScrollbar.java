package legacy.bd.nexus.ui.sampledrilldown;

/**
 * The drill-down vertical scrollbar: {@link bd.nexus.view.cn.drilldown.VScrollbar}, positioned with
 * setRect(dy, sy) as fractions of the whole range.
 */
public class VScrollbar extends bd.nexus.view.cn.drilldown.VScrollbar {
}
