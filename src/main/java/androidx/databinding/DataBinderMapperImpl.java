package androidx.databinding;

/**
 * Generated in every data binding app: DataBindingUtil loads it by name and asks the app's mapper
 * for each layout's binding.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.bravotix.nmp3000quicktracker.DataBinderMapperImpl());
  }
}
