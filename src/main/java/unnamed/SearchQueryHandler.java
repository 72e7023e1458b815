package unnamed;

/**
 * Gets each change of the search view's query.
 */
public interface SearchQueryHandler {

    boolean handleQueryTextChanged(String query);
}
