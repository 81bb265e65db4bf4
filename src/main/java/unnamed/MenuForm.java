package unnamed;

/** The status menu: a FormScreen of options (addOption) with status icons. */
public final class MenuForm extends FormScreen {

    public MenuForm(KeyCodes keys) {
        super(keys);
    }
}
