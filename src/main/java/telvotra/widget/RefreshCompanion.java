package telvotra.widget;

/** WidgetRefreshReceiver's companion; it holds no state. */
public final class RefreshCompanion {
}
