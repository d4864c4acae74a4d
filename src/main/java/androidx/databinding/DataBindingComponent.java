package androidx.databinding;

/**
 * The component interface the data-binding compiler generates for each app; this app has no
 * binding adapters with instance methods, so it declares none.
 */
public interface DataBindingComponent {
}
