package androidx.databinding;

/**
 * Generated in every data binding app. The app declares no binding adapters of its own, so it has
 * no getters.
 */
public interface DataBindingComponent {
}
