package explain;

/** A screen that shows an ExplainDialog. */
public interface ExplainDialogHost {
    ExplainDialog getExplainDialog();
}
