/*
 * Table editor for relevant gene symbols, each with a note. processEntry checks each entered
 * symbol: validateGene asks RegionSearchService whether it is an exact gene name or an alias, and
 * checkEntry resolves it to a single canonical symbol, rejects duplicates of other rows and asks
 * for confirmation before converting an alias. A returned string is the name to store; null, with
 * the action event consumed, means the entry was rejected or declined. Problems are raised as
 * UserInputException and shown in an error dialog.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.domain.GeneInfo;
import bd.nexus.view.cn.RegionSearchService;
import bd.uiutil.fxcomponents.NameAndNoteEditorPane;

import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import javafx.event.ActionEvent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.Pair;
import legacy.bd.util.StringUtil;
import legacy.bd.util.UserInputException;

/**
 * GUI which allows the user to enter gene symbols and notes.
 *
 * @param <T> The gene info bean class.
 */
public abstract class AbstractGeneEditorPane<T extends GeneInfo>
    extends NameAndNoteEditorPane<T, String>
{

    /**
     * Built once from the organism passed to the constructor and used for every lookup.
     */
    private RegionSearchService searcher;

    AbstractGeneEditorPane(List<T> initialValues, boolean canEdit, OrganismInfo organism) {
        // The same canEdit flag is passed for all three editing options of the parent pane.
        super(initialValues, canEdit, canEdit, canEdit, getHeaderComponent());

        // used to handle gene aliases (e.g. ALS4 => SETX) as well as to check
        // for invalid gene symbols (e.g. foo => null)
        this.searcher = new RegionSearchService(organism);
    }

    /**
     * Static because it is called inside the super(...) call, before the instance exists.
     */
    private static Label getHeaderComponent()
    {
        return new Label("Relevant Genes");
    }

    @Override
    public String getDisplayName(GeneInfo item)
    {
        return item.getName();
    }

    @Override
    public Pair<String, String> getNameAndNote(GeneInfo item)
    {
        return new Pair<>(item.getName(), item.getNote());
    }

    @Override
    public String getColumnName()
    {
        return "Gene Symbol";
    }


    @Override
    protected void setNameColCellFactory(TableColumn<T, T> col)
    {
        col.setCellFactory(column -> new NameAndNoteEditorPane.HyperlinkedNameCell());
    }


    @Override
    public void addComparator(TableView<T> table, TableColumn<T, T> column)
    {
        column.setComparator(new Comparator<T>()
        {
            @Override
            public int compare(T v1, T v2)
            {
                // Compares names with case-sensitive natural ordering, unlike duplicate detection,
                // which ignores case.
                return v1.getName().compareTo((v2).getName());
            }
        });
        // Adding the column to the sort order makes the table sort by gene symbol by default.
        table.getSortOrder().add(column);
    }

    @Override
    protected String itemNamePlural()
    {
        return "genes";
    }

    @Override
    public String processEntry(TableView<T> table, ActionEvent e, String name, int rowIndex)
    {
        try
        {
            // An unknown symbol yields an empty Optional, which becomes an exception caught below.
            final Optional<GeneValidationResult> validationResult = validateGene(name);
            GeneValidationResult geneValidationResult = validationResult.orElseThrow(() ->
                new UserInputException("Gene symbol " + name + " does not exist.")
            );
            Optional<String> geneName = checkEntry(geneValidationResult, name, rowIndex);
            // An empty result here means the user declined an alias conversion, so the event is
            // consumed and null is returned.
            if (geneName.isPresent())
                return geneName.get(); // success
            e.consume();
        }
        catch (UserInputException uex)
        {
            e.consume();
            // Shows the exception message in a dialog titled "Error".
            showConfirmationDialog(uex.getMessage(), "Error");
        }
        return null;
    }

    private Optional<String> checkEntry(
        GeneValidationResult geneValidationResult, String gene, int index) throws UserInputException
    {
        // Stays empty unless the symbol is accepted as a gene name or a single-gene alias
        // confirmed with OK.
        Optional<String> result = Optional.empty();
        if (geneValidationResult.isGene())
        {
            //   checkDuplicates will throw exception if duplicate exists
            String g = geneValidationResult.genes.get(0);
            checkDuplicates(g, index);
            result = Optional.of(g);
        }
        else if (geneValidationResult.isGeneAlias())
        {
            // An alias that maps to several canonical genes is rejected, and the message lists
            // them separated by commas.
            if (!geneValidationResult.isSingleGene())
            {
                //Gene symbol ALL is alias and maps to multiple canonical genes. Please enter one of the following instead: ...
                throw new UserInputException("Gene symbol " + gene + " is alias and maps to multiple canonical genes." +
                        " Please enter one of the following instead: " +
                        StringUtil.separate(geneValidationResult.genes, ", "));
            }
            else
            {
                final String canonical = geneValidationResult.genes.get(0);
                //   checkDuplicates will throw exception if duplicate exists
                checkDuplicates(canonical, index);
                //Gene symbol ALS4 is alias and will be converted to canonical form: SETX
                final String confirmationMsg = "Gene symbol " + gene + " is alias and will be converted to canonical form: " + canonical;
                final Optional<ButtonType> buttonClicked = showConfirmationDialog(confirmationMsg, "Warning", true);
                // Closing the dialog or choosing any button other than OK leaves the result empty.
                if (buttonClicked.isPresent() && buttonClicked.get() == ButtonType.OK)
                    result = Optional.of(canonical);
            }
        }
        return result;
    }


    @Override
    public T updateRowItem(T item, String name, String note)
    {
        // Changes the given item in place and returns that same item.
        item.setName(name);
        item.setNote(note);
        return item;
    }

    private Optional<GeneValidationResult> validateGene(String symbol) {
        // Limits the search to exact gene names and gene aliases.
        final RegionSearchService.SearchResult result = this.searcher.searchWithInterpretation(symbol,
                EnumSet.of(RegionSearchService.QueryInterpretation.GENE_NAME, RegionSearchService.QueryInterpretation.GENE_ALIAS)
        );

        if (result.nonEmpty()) {
            // For an exact name, the symbol is kept as typed rather than taken from the search
            // result; typing "SETX" gives the list ["SETX"].
            if (result.getInterpretation() == RegionSearchService.QueryInterpretation.GENE_NAME) {
                // exact gene name
                return Optional.of(new GeneValidationResult(
                        Collections.singletonList(symbol), RegionSearchService.QueryInterpretation.GENE_NAME));
            } else {
                // Either an alias of a gene name or an exact match of multiple
                // canonical genes
                return Optional.of(new GeneValidationResult(
                        result.getGenes(), RegionSearchService.QueryInterpretation.GENE_ALIAS));
            }
        } else {
            // An empty result makes processEntry report that the symbol does not exist.
            return Optional.empty();
        }
    }

    /**
     * Scans every row except the one being edited and ignores case, so saving a row under its own
     * name passes. Example: editing row 2 with "setx" fails if row 0 holds "SETX".
     */
    private void checkDuplicates(String id, int indexToIngore) throws UserInputException {
        for (int i = 0; i < getElements().size(); i++) {
            final GeneInfo info = getElements().get(i);
            if (info.getName().equalsIgnoreCase(id) && i != indexToIngore)
                throw new UserInputException("Gene symbol " + info.getName() + " has already been entered.");
        }
    }


    /**
     * Pairs the candidate canonical symbols with the search interpretation; for GENE_NAME the list
     * holds only the typed symbol.
     */
    private static class GeneValidationResult {

        private final List<String> genes;
        private final RegionSearchService.QueryInterpretation interpretation;

        boolean isGene()
        {
            return this.interpretation == RegionSearchService.QueryInterpretation.GENE_NAME;
        }

        boolean isGeneAlias()
        {
            return this.interpretation == RegionSearchService.QueryInterpretation.GENE_ALIAS;
        }

        boolean isSingleGene()
        {
            // Consulted only for aliases, where it decides between conversion and rejection.
            return this.genes.size() == 1;
        }

        public GeneValidationResult(List<String> genes, RegionSearchService.QueryInterpretation interpretation) {
            this.genes = genes;
            this.interpretation = interpretation;
        }
    }


}
