/*
 * Builds a popup tree table that lists a variant's transcripts under RefSeq and Ensembl group
 * rows, each transcript row holding child rows for its annotation fields, some of them linked to
 * Ensembl, NCBI or ClinVar pages. The constructor body uses treeTable and addToColumnsButton
 * without null checks, so both must already exist when it runs. It then marks the call's primary
 * transcript in the "Selected" column, updates the buttons and expands that transcript. The "Add
 * to Transcript Detail Columns" button stores the flagged transcript's id and hides the window,
 * and callers read it through getTranscriptToShow. buildNote walks the same tree to turn selected
 * rows into note text.
 */
package bd.nexus.view.cn.drilldown.seqvar;

import bd.dbentities.io.iae.gson.IAETranscript;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.nexus.view.cn.drilldown.AnnotationPopup;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.SeqVarPopupCellRenderer;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.seqvar.predconseq.InSilicoKeys;
import bd.nexus.view.cn.drilldown.seqvar.predconseq.SeqVarInterestLevels;
import bd.uiutil.RadioButtonTableCellRenderer;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.table.TableColumn;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.Fun;

import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.table.TableColumnExt;
import org.jdesktop.swingx.treetable.TreeTableModel;

public class SeqVarTranscriptsPopup extends SeqVarAbstractPopup {
  /**
   * Model index of the "Selected" radio-button column; setSelectedTranscriptName writes the same
   * index as a literal 2, so both must change together.
   */
  public static final int USE_TRANSCRIPT_DETAIL_COLUMN = 2;

  /**
   * The third header is also the key disableNotesFeature uses to look up the column to hide.
   */
  private static final String[] COLUMN_HEADERS = {"Transcript Information", "Notes", "Selected"};

  /**
   * Preferred widths indexed by column; createTreeTable loops N_COLUMNS times over this array, so
   * it needs at least as many entries as COLUMN_HEADERS.
   */
  private static final int[] COLUMN_WIDTHS = {380, 50, 70};

  private static final Class[] COLUMN_CLASSES = {String.class, Boolean.class, Boolean.class};

  private static final int N_COLUMNS = COLUMN_HEADERS.length;

  private static final int PREFERRED_WIDTH = 450;

  private static final int PREFERRED_HEIGHT = 300;

  private static final String URL_BASE_ENSEMBL_ID = "http://www.ensembl.org/id/";

  /**
   * Used instead of the default Ensembl base only when the human build is "NCBI Build 37".
   */
  private static final String URL_37_ENSEMBL_ID = "http://grch37.ensembl.org/id/";

  private static final String URL_BASE_REFSEQ_NUCCORE = "https://www.ncbi.nlm.nih.gov/nuccore/";

  private static final String URL_BASE_REFSEQ_PROTEIN = "https://www.ncbi.nlm.nih.gov/protein/";

  /**
   * getHgvscURL appends the URL-encoded HGVSc string to this search prefix.
   */
  private static final String URL_BASE_CLINVAR_TERM = "https://www.ncbi.nlm.nih.gov/clinvar?term=";

  private JButton addToColumnsButton;

  /**
   * Stays null until the add button is pressed, and is also null if no visible row was flagged at
   * that moment.
   */
  private String transcriptToAdd;


  /**
   * The display names double as the text of the group rows, and buildNote recognises group rows by
   * comparing node text to them.
   */
  enum TranscriptSource {
    REFSEQ("RefSeq"),
    ENSEMBL("Ensembl");

    private final String displayName;

    TranscriptSource(String name) {
      displayName = name;
    }

    String getDisplayName() {
      return displayName;
    }
  }


  public SeqVarTranscriptsPopup(final Window window, final String title, IAEVariant variant, CallDetails call, OrganismInfo organism) {
    super(window, title, variant, call.region.isWithinNonParChrXY(), organism.build(), PREFERRED_WIDTH, PREFERRED_HEIGHT, call.sample.isStaged());
    // Calls the superclass version directly, so the override below is skipped and the "Selected"
    // column and add button stay visible.
    super.disableNotesFeature();

    // Every transcript in this list is expanded, but only the first one is marked in the
    // "Selected" column.
    List<IAETranscript> toExpand = call.getPrimaryTranscriptAsList();
    if (!toExpand.isEmpty()) {
      setSelectedTranscriptName(toExpand.get(0).getTranscript());
    }

    // Runs after the primary transcript is flagged, so the add button's enabled state already sees
    // that flag.
    checkAndEnableCommitButtons();

    expand(toExpand);
  }


  /**
   * Adds a button whose action records the flagged transcript id and then hides the popup; the
   * caller is expected to read getTranscriptToShow after the window closes.
   */
  @Override
  protected JPanel createButtonPanel(IAEVariant variant) {
    final JPanel result = super.createButtonPanel(variant);

    addToColumnsButton = new JButton(new AbstractAction("Add to Transcript Detail Columns") {
      @Override public void actionPerformed(ActionEvent e) {
        transcriptToAdd = findTranscriptNameToShow();
        SeqVarTranscriptsPopup.this.setVisible(false);
      }
    });
    result.add(addToColumnsButton);

    return result;
  }


  /**
   * Hides the "Selected" column by its header name; the null checks cover a lookup that finds no
   * column and a call made before createButtonPanel has built the button.
   */
  @Override public void disableNotesFeature() {
    super.disableNotesFeature();

    TableColumnExt ext = treeTable.getColumnExt(COLUMN_HEADERS[2]);
    if (ext != null) {
      ext.setVisible(false);
    }

    if (addToColumnsButton != null) {
      addToColumnsButton.setVisible(false);
    }
  }


  /**
   * The add button is enabled only when commits are allowed and some visible row has its
   * transcript flag set.
   */
  @Override protected void checkAndEnableCommitButtons() {
    super.checkAndEnableCommitButtons();

    addToColumnsButton.setEnabled(enableCommit && shouldEnableDetailsButton());
  }


  /**
   * getRowCount and getPathForRow cover only rows currently shown, so a flagged transcript inside
   * a collapsed group does not count.
   */
  boolean shouldEnableDetailsButton() {
    if (treeTable != null) {
      for (int i=0; i<treeTable.getRowCount(); i++) {
        SeqVarAnnotationNode node = (SeqVarAnnotationNode) treeTable.getPathForRow(i).getLastPathComponent();
        // A null flag counts as not flagged.
        if (node.getIsTranscriptValShowing() != null && node.getIsTranscriptValShowing()) {
          return true;
        }
      }
    }
    return false;
  }


  /**
   * Sets column 2 to TRUE on every visible row whose raw value equals the id; a null id changes
   * nothing.
   */
  private void setSelectedTranscriptName(String tId) {
    if (tId != null) {
      for (int i=0; i<treeTable.getRowCount(); i++) {
        SeqVarAnnotationNode node = (SeqVarAnnotationNode) treeTable.getPathForRow(i).getLastPathComponent();
        if (Objects.equals(node.getRawValue(), tId)) {
          node.setValueAt(Boolean.TRUE, 2);
        }
      }
    }
  }


  /**
   * Scans visible rows and keeps the last flagged one, so with several flags the lowest row wins;
   * returns null if none is flagged.
   */
  private String findTranscriptNameToShow() {
    String result = null;

    for (int i=0; i<treeTable.getRowCount(); i++) {
      SeqVarAnnotationNode node = (SeqVarAnnotationNode) treeTable.getPathForRow(i).getLastPathComponent();
      if (Objects.equals(node.getIsTranscriptValShowing(), Boolean.TRUE)) {
        result = node.getRawValue();
      }
    }

    return result;
  }


  /**
   * Walks the whole model breadth-first, not just the visible rows, expands every node whose raw
   * value is one of the given transcript ids, and then scrolls to the last match found.
   */
  private void expand(List<IAETranscript> ts) {
    List<String> tnames = new ArrayList<>(ts.size());
    for (IAETranscript t : ts) {
      tnames.add(t.getTranscript());
    }

    TreeTableModel tm = treeTable.getTreeTableModel();
    SeqVarAnnotationNode n = (SeqVarAnnotationNode) tm.getRoot();

    // Adding at the tail and polling from the head gives breadth-first order.
    Deque<SeqVarAnnotationNode> q = new LinkedList<>();
    q.add(n);

    TreePath lastPath = null;
    while (!q.isEmpty()) {
      n = q.poll();
      if (tnames.contains(n.getRawValue())) {
        final TreePath path = getPath(n);
        treeTable.expandPath(path);
        lastPath = path;
      }
      for (int i = 0; i < n.getChildCount(); i++) {
        q.add(n.getChildAt(i));
      }
    }

    if (lastPath != null) {
      treeTable.scrollPathToVisible(lastPath);
    }
  }


  /**
   * Collects the node and its ancestors, then reverses them into the root-first order that
   * TreePath needs, e.g. [transcript, RefSeq group, root] becomes [root, RefSeq group,
   * transcript].
   */
  private TreePath getPath(TreeNode n) {
    List<TreeNode> l = new ArrayList<>();
    while (n != null) {
      l.add(n);
      n = n.getParent();
    }
    Collections.reverse(l);

    return new TreePath(l.toArray());
  }


  @Override
  protected JXTreeTable createTreeTable(IAEVariant variant) {
    final SeqVarAnnotationNode rootNode = new SeqVarAnnotationNode(null, null, null);

    List<IAETranscript> refSeqTranscripts = variant.getTranscripts().getRefSeq();
    List<IAETranscript> ensemblTranscripts = variant.getTranscripts().getEnsembl();
    // At least one source must have transcripts, so rowsToExpand ends up as 1 or 2.
    if (refSeqTranscripts.isEmpty() && ensemblTranscripts.isEmpty()) {
      throw new IllegalArgumentException("SeqVarTranscriptsPopup: should only pop-up when transcripts are available");
    }

    int rowsToExpand = 0;
    if (!refSeqTranscripts.isEmpty()) {
      // The anonymous subclass makes group rows read-only in every column.
      final SeqVarAnnotationNode refSeqNode = new SeqVarAnnotationNode(rootNode, TranscriptSource.REFSEQ.getDisplayName(), null) {
        @Override public boolean isEditable(int column) {
          return false;
        }
      };
      addTranscriptNodes(refSeqNode, refSeqTranscripts, TranscriptSource.REFSEQ);
      rootNode.add(refSeqNode);
      rowsToExpand++;
    }

    if (!ensemblTranscripts.isEmpty()) {
      final SeqVarAnnotationNode ensemblNode = new SeqVarAnnotationNode(rootNode, TranscriptSource.ENSEMBL.getDisplayName(), null) {
        @Override public boolean isEditable(int column) {
          return false;
        }
      };
      addTranscriptNodes(ensemblNode, ensemblTranscripts, TranscriptSource.ENSEMBL);
      rootNode.add(ensemblNode);
      rowsToExpand++;
    }


    final TreeTableModel treeTableModel = new Model(rootNode, COLUMN_HEADERS, COLUMN_CLASSES, enableCommit);
    final JXTreeTable treeTable = new JXTreeTable(treeTableModel);
    treeTable.setSelectionForeground(SELECTION_FOREGROUND_COLOR);
    treeTable.setSelectionBackground(SELECTION_BACKGROUND_COLOR);
    // With the root hidden, the group rows are rows 0 and 1 before any expansion.
    treeTable.setRootVisible (false);
    treeTable.setOpenIcon(null);
    treeTable.setClosedIcon(null);
    treeTable.setLeafIcon(null);

    for (int c=0; c < N_COLUMNS; ++c) {
      final TableColumn transcriptColumn = treeTable.getColumn(c);
      transcriptColumn.setPreferredWidth(COLUMN_WIDTHS[c]);
    }

    // Expands from the last group row to the first. With two groups, row 1 (Ensembl) opens first,
    // so row 0 still points to RefSeq; in forward order, opening row 0 would push Ensembl down
    // below RefSeq's children and row 1 would then be a transcript.
    while (--rowsToExpand >= 0) {
      treeTable.expandRow(rowsToExpand);
    }


    // Notes check-box column, whose index comes from the superclass.
    final TableColumn checkBoxColumn = treeTable.getColumnModel().getColumn(CHECKBOX_COLUMN);
    checkBoxColumn.setCellRenderer(new SeqVarAnnotationCheckBoxRenderer(enableCommit));
    checkBoxColumn.setCellEditor(new SeqVarAnnotationCheckBoxEditor().buildEditor(treeTable));

    final TableColumn detailSelectionColumn = treeTable.getColumnModel().getColumn(USE_TRANSCRIPT_DETAIL_COLUMN);
    detailSelectionColumn.setCellRenderer(new RadioButtonTableCellRenderer(enableCommit));
    detailSelectionColumn.setCellEditor(new SeqVarTranscriptDetailsRadioButtonEditor().buildEditor(treeTable));

    // Lets clicks reach the HTML anchors embedded in the row labels.
    treeTable.addMouseListener(new AnnotationPopup.HtmlAnchorMouseListener(treeTable));

    return treeTable;
  }


  /**
   * Compared case-insensitively; any other value, including null, gives the current Ensembl base.
   */
  private static String getEnsembleURL(String humanBuild) {
    if ("NCBI Build 37".equalsIgnoreCase(humanBuild)) {
      return URL_37_ENSEMBL_ID;
    }

    return URL_BASE_ENSEMBL_ID;
  }


  /**
   * Ensembl uses the same id page for transcripts and proteins. Switching on a null src throws
   * NullPointerException, and the trailing empty string is reached only by an enum constant with
   * no case.
   */
  static String getTranscriptURL(String transcriptID, TranscriptSource src, String humanBuild) {
    switch (src) {
      case ENSEMBL:
        return getEnsembleURL(humanBuild) + transcriptID;
      case REFSEQ:
        return URL_BASE_REFSEQ_NUCCORE + transcriptID;
    }
    return "";
  }


  static String getProteinURL(String prot, TranscriptSource src, String humanBuild) {
    switch (src) {
      case ENSEMBL:
        return getEnsembleURL(humanBuild) + prot;
      case REFSEQ:
        return URL_BASE_REFSEQ_PROTEIN + prot;
    }
    return "";
  }


  /**
   * Returns null for Ensembl, which callers treat as no link. For RefSeq it builds a ClinVar
   * search with the value URL-encoded, e.g. ':' becomes %3A and '>' becomes %3E. UTF-8 is always
   * available in Java, so the catch is not expected to run.
   */
  static String getHgvscURL(String hgvsc, TranscriptSource src) {
    if (src == TranscriptSource.ENSEMBL) {
      return null;
    } else {
      try {
        return URL_BASE_CLINVAR_TERM + URLEncoder.encode(hgvsc, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        throw new IllegalArgumentException(e);
      }
    }
  }


  /**
   * Two passes give a stable canonical-first order: [A, B(canonical), C] becomes [B, A, C]. A
   * transcript with no canonical flag counts as non-canonical.
   */
  private void addTranscriptNodes(SeqVarAnnotationNode parentNode, List<IAETranscript> transcripts, TranscriptSource transcriptSource) {
    // first add canonical transcripts, then non-canonical
    ArrayList<IAETranscript> transcriptsCanonicalFirst = new ArrayList<>(transcripts.size());
    for (IAETranscript transcript : transcripts) {
      if (transcript.hasIsCanonical() && transcript.getIsCanonical()) {
        transcriptsCanonicalFirst.add(transcript);
      }
    }
    for (IAETranscript transcript : transcripts) {
      if (!transcript.hasIsCanonical() || !transcript.getIsCanonical()) {
        transcriptsCanonicalFirst.add(transcript);
      }
    }

    for (IAETranscript transcript : transcriptsCanonicalFirst) {
      String transcriptId = transcript.getTranscript();

      SeqVarInterestLevels.InterestLevel interestLevel = SeqVarInterestLevels.calcInterestLevel(transcript);

      boolean isBold = transcript.hasIsCanonical() && transcript.getIsCanonical();
      String url = getTranscriptURL(transcriptId, transcriptSource, getHumanBuild());
      // The transcript label is bold when canonical, coloured by the transcript's interest level
      // and linked to its RefSeq or Ensembl page.
      String transLabel = htmlFormat(transcriptId, isBold, SeqVarPopupCellRenderer.colorOf(interestLevel), url);

      // The transcript id is the raw value that setSelectedTranscriptName, expand and
      // findTranscriptNameToShow match against; the two FALSE flags start the row unselected for
      // both notes and details.
      SeqVarAnnotationNode transNode = new SeqVarAnnotationNode(parentNode, transLabel, transcriptId, Boolean.FALSE, Boolean.FALSE);
      parentNode.add(transNode);

      // Each annotation becomes a child row only when its value is non-null, in the fixed order
      // below.
      String hgnc = transcript.getHgnc();
      if (hgnc != null) {
        String hgncLabel = htmlFormatPair("HGNC", hgnc, Color.BLACK);
        transNode.add(new SeqVarAnnotationNode(transNode, hgncLabel, Boolean.FALSE));
      }

      String hgvsc = transcript.getHgvsc();
      if (hgvsc != null) {
        // url is reused from the transcript label; for Ensembl it becomes null and the HGVSc label
        // is built without a link.
        url = getHgvscURL(hgvsc, transcriptSource);
        String hgvscLabel;
        if (url == null) {
          hgvscLabel = htmlFormatPair("HGVSc", hgvsc, Color.BLACK);
        } else {
          hgvscLabel = htmlFormatPair("HGVSc", hgvsc, Color.BLACK, url);
        }
        transNode.add(new SeqVarAnnotationNode(transNode, hgvscLabel, Boolean.FALSE));
      }

      String hgvsp = transcript.getHgvsp();
      if (hgvsp != null) {
        String hgvspLabel = htmlFormatPair("HGVSp", hgvsp, Color.BLACK);
        transNode.add(new SeqVarAnnotationNode(transNode, hgvspLabel, Boolean.FALSE));
      }

      String codons = transcript.getCodons();
      if (codons != null) {
        String codonsLabel = htmlFormatPair("Codons", codons, Color.BLACK);
        transNode.add(new SeqVarAnnotationNode(transNode, codonsLabel, Boolean.FALSE));
      }

      // Adds one row per consequence, each coloured by its own interest level; reusing
      // interestLevel is harmless because the transcript label has already been built.
      for (String consequence : transcript.getConsequence()) {
        interestLevel = SeqVarInterestLevels.calcInterestLevelOfConsequence(consequence);
        String conseqName = SeqVarInterestLevels.predictionOrConsequenceName(consequence, true);
        String consequenceLabel = htmlFormatPair("Consequence", conseqName, SeqVarPopupCellRenderer.colorOf(interestLevel));
        transNode.add(new SeqVarAnnotationNode(transNode, consequenceLabel, Boolean.FALSE));
      }

      // Numeric scores are shown in black, while each prediction row is coloured by the interest
      // level derived from that prediction.
      Double polyPhenScore = transcript.getPolyPhenScore();
      if (polyPhenScore != null) {
        String polyPhenLabel = htmlFormatPair("PolyPhen-2 Score", polyPhenScore.toString(), Color.BLACK);
        transNode.add(new SeqVarAnnotationNode(transNode, polyPhenLabel, Boolean.FALSE));
      }
      String polyPhenPrediction = transcript.getPolyPhenPrediction();
      if (polyPhenPrediction != null) {
        interestLevel = SeqVarInterestLevels.calcInterestLevelOfPolyPhenPrediction(polyPhenPrediction);
        String predName = SeqVarInterestLevels.predictionOrConsequenceName(polyPhenPrediction, false);
        String polyPhenLabel = htmlFormatPair("PolyPhen-2 Prediction", predName, SeqVarPopupCellRenderer.colorOf(interestLevel));
        transNode.add(new SeqVarAnnotationNode(transNode, polyPhenLabel, Boolean.FALSE));
      }

      Double siftScore = transcript.getSiftScore();
      if (siftScore != null) {
        String siftScoreLabel = htmlFormatPair("SIFT Score", siftScore.toString(), Color.BLACK);
        transNode.add(new SeqVarAnnotationNode(transNode, siftScoreLabel, Boolean.FALSE));
      }
      String siftPrediction = transcript.getSiftPrediction();
      if (siftPrediction != null) {
        interestLevel = SeqVarInterestLevels.calcInterestLevelOfSiftPrediction(siftPrediction);
        String predName = SeqVarInterestLevels.predictionOrConsequenceName(siftPrediction, false);
        String siftPredictionLabel = htmlFormatPair("SIFT Prediction", predName, SeqVarPopupCellRenderer.colorOf(interestLevel));
        transNode.add(new SeqVarAnnotationNode(transNode, siftPredictionLabel, Boolean.FALSE));
      }

      Double fathmmScore = transcript.getFathmmScore();
      if (fathmmScore != null) {
        String fathmmScoreLabel = htmlFormatPair("FATHMM Score", fathmmScore.toString(), Color.BLACK);
        transNode.add(new SeqVarAnnotationNode(transNode, fathmmScoreLabel, Boolean.FALSE));
      }
      String fathmmPrediction = transcript.getFathmmPrediction();
      if (fathmmPrediction != null) {
        // FATHMM and MutationAssessor predictions take their colour and display text from
        // InSilicoKeys rather than SeqVarInterestLevels.
        interestLevel = InSilicoKeys.getFathmmInterest(fathmmPrediction);
        String displayStr = InSilicoKeys.getFathmmLabel(fathmmPrediction);
        String fathmmPredictionLabel = htmlFormatPair("FATHMM Prediction", displayStr, SeqVarPopupCellRenderer.colorOf(interestLevel));
        transNode.add(new SeqVarAnnotationNode(transNode, fathmmPredictionLabel, Boolean.FALSE));
      }

      Double mutasScore = transcript.getMutationAssessorScore();
      if (mutasScore != null) {
        String mutasScoreLabel = htmlFormatPair("MutationAssessor Score", mutasScore.toString(), Color.BLACK);
        transNode.add(new SeqVarAnnotationNode(transNode, mutasScoreLabel, Boolean.FALSE));
      }
      String mutasPrediction = transcript.getMutationAssessorPrediction();
      if (mutasPrediction != null) {
        interestLevel = InSilicoKeys.getMutAssessorInterest(mutasPrediction);
        String displayStr = InSilicoKeys.getMutAssessorLabel(mutasPrediction);
        String mutasPredictionLabel = htmlFormatPair("MutationAssessor Prediction", displayStr, SeqVarPopupCellRenderer.colorOf(interestLevel));
        transNode.add(new SeqVarAnnotationNode(transNode, mutasPredictionLabel, Boolean.FALSE));
      }

      String proteinId = transcript.getProteinId();
      if (proteinId != null) {
        // Protein ids link to the Ensembl id page or the NCBI protein page, depending on the
        // source.
        url = getProteinURL(proteinId, transcriptSource, getHumanBuild());
        String proteinIdLabel = htmlFormatPair("Protein ID", proteinId, Color.BLACK, url);
        transNode.add(new SeqVarAnnotationNode(transNode, proteinIdLabel, Boolean.FALSE));
      }

      String aminoAcids = transcript.getAminoAcids();
      if (aminoAcids != null) {
        String aminoAcidsLabel = htmlFormatPair("Amino Acids", aminoAcids, Color.BLACK);
        transNode.add(new SeqVarAnnotationNode(transNode, aminoAcidsLabel, Boolean.FALSE));
      }

      String proteinPos = transcript.getProteinPos();
      if (proteinPos != null) {
        String proteinPosLabel = htmlFormatPair("Protein Position", proteinPos, Color.BLACK);
        transNode.add(new SeqVarAnnotationNode(transNode, proteinPosLabel, Boolean.FALSE));
      }

      String cdsPos = transcript.getCdsPos();
      if (cdsPos != null) {
        String cdsPosLabel = htmlFormatPair("CDS Position", cdsPos, Color.BLACK);
        transNode.add(new SeqVarAnnotationNode(transNode, cdsPosLabel, Boolean.FALSE));
      }

      String cDnaPos = transcript.getCDnaPos();
      if (cDnaPos != null) {
        String cDnaPosLabel = htmlFormatPair("cDNA Position", cDnaPos, Color.BLACK);
        transNode.add(new SeqVarAnnotationNode(transNode, cDnaPosLabel, Boolean.FALSE));
      }

      String exons = transcript.getExons();
      if (exons != null) {
        String exonsLabel = htmlFormatPair("Exons", exons, Color.BLACK);
        transNode.add(new SeqVarAnnotationNode(transNode, exonsLabel, Boolean.FALSE));
      }

      // Reads the flag without checking hasIsCanonical, so the row appears only when the getter
      // returns non-null.
      Boolean canonical = transcript.getIsCanonical();
      if (canonical != null) {
        String canonicalLabel = htmlFormatPair("Canonical Transcript", canonical.toString(), Color.BLACK);
        transNode.add(new SeqVarAnnotationNode(transNode, canonicalLabel, Boolean.FALSE));
      }
    }
  }


  /**
   * Null unless the add button was pressed while a visible row was flagged.
   */
  public String getTranscriptToShow() {
    return transcriptToAdd;
  }


  /**
   * Recursive walk. A selected leaf appends its text and the separator. A selected transcript row
   * starts a new line with its text and " - ", then its children are visited. The root and group
   * rows are always passed through, while unselected transcript rows are skipped with all their
   * children. With separator ";", transcripts T1 (leaves a, b) and T2 give "T1 - a;b;" and then,
   * when T2 is reached, "T1 - a;b\nT2 - ".
   */
  @Override void buildNote(SeqVarAnnotationNode node, StringBuilder noteBuilder, String separator) {
    if (node.isLeaf() && node.isSelected()) {
      noteBuilder.append(node.getStrippedText());
      noteBuilder.append(separator);
    } else {
      boolean isRoot = node.getParent() == null,
          isLeaf = node.isLeaf(),
          isRefSeqNode = TranscriptSource.REFSEQ.getDisplayName().equals(node.getText()),
          isEnsemblNode = TranscriptSource.ENSEMBL.getDisplayName().equals(node.getText());

      if (!isRoot && !isRefSeqNode && !isEnsemblNode && (isLeaf == false)) {
        if (node.isSelected()) {
          if (noteBuilder.length() > 0) {
            // Replaces the trailing separator left by the previous transcript's last leaf with a
            // newline before the next transcript heading.
            noteBuilder.deleteCharAt(noteBuilder.lastIndexOf(separator));
            noteBuilder.append("\n");
          }
          noteBuilder.append(node.getStrippedText());
          noteBuilder.append(" - ");
        }
      }

      if (isRoot || isRefSeqNode || isEnsemblNode || (!isLeaf && node.isSelected())) {
        int childCount = node.getChildCount();
        for (int i = 0; i < childCount; i++) {
          SeqVarAnnotationNode child = node.getChildAt(i);
          buildNote(child, noteBuilder, separator);
        }
      }

    }
  }


  /**
   * True only when the variant is non-null and has at least one transcript.
   */
  public static boolean shouldDisplay(ColumnIdentifier colId, IAEVariant variant) {
    if (variant != null) {
      List<IAETranscript> allTranscripts = variant.getAllTranscripts();
      if (!allTranscripts.isEmpty()) {
        return true;
      }
    }
    return false;
  }


  /**
   * True only for the two transcript column identifiers.
   */
  public static boolean shouldRespondToTranscriptSelection(ColumnIdentifier colId) {
    return colId == ColumnIdentifier.SV_TRANSCRIPTS || colId == ColumnIdentifier.SV_TRANSCRIPTS_ID;
  }


  /**
   * Returns true at the first transcript for which the function yields true; an empty collection
   * gives false.
   */
  private static boolean hasVal(Collection<IAETranscript> allT, Fun<IAETranscript, Boolean> valEmitter) {
    for (IAETranscript t : allT) {
      if (valEmitter.eval(t)) {
        return true;
      }
    }
    return false;
  }

}
