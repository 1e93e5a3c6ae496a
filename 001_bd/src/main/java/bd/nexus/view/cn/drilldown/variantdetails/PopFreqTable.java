/*
 * Shows a variant's population allele frequencies as a tree table. Each frequency source that has
 * data becomes an expanded top-level row, with its populations listed beneath it in descending
 * frequency order; gnomAD genome and exome populations also get male and female child rows. The
 * constructor builds the columns first and then the data. When isWithinNonParChrXY is true, both
 * the Hemizygotes column and the hemizygote counts are added. Population is the immutable row
 * object whose getters the column value factories read by property name.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.dbentities.io.iae.gson.IAEEvs;
import bd.dbentities.io.iae.gson.IAEExAC;
import bd.dbentities.io.iae.gson.IAEGnomAD;
import bd.dbentities.io.iae.gson.IAEGnomADFreqField;
import bd.dbentities.io.iae.gson.IAEOneKg;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.dbentities.io.iae.gson.IAEVariantPercentages;
import bd.nexus.view.cn.drilldown.seqvar.SeqVarAlleleFrequencyPopup;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.function.BiFunction;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.TreeItemPropertyValueFactory;

class PopFreqTable extends TreeTableView<PopFreqTable.Population> {
  PopFreqTable(IAEVariant variant,boolean isWithinNonParChrXY){
    createView(isWithinNonParChrXY);
    initData(variant,isWithinNonParChrXY);
  }
  
  private void createView(boolean isWithinNonParChrXY){
    getStyleClass().add("pop-freq-table");
    TreeTableColumn<Population,String> nameColumn=new TreeTableColumn<>("Source");
    TreeTableColumn<Population,String> freqColumn=new TreeTableColumn<>("Frequency %");
    TreeTableColumn<Population,Integer> countColumn=new TreeTableColumn<>("Allele\nCount");
    TreeTableColumn<Population,Integer> numberColumn=new TreeTableColumn<>("Allele\nNumber");
    TreeTableColumn<Population,Integer> homCountColumn=new TreeTableColumn<>("Homozygotes");
    
    // TreeItemPropertyValueFactory finds getters by property name, so "freqPct" reads getFreqPct;
    // renaming a Population getter without changing this string leaves that column blank.
    nameColumn.setCellValueFactory(new TreeItemPropertyValueFactory<>("name"));
    freqColumn.setCellValueFactory(new TreeItemPropertyValueFactory<>("freqPct"));
    countColumn.setCellValueFactory(new TreeItemPropertyValueFactory<>("count"));
    numberColumn.setCellValueFactory(new TreeItemPropertyValueFactory<>("number"));
    homCountColumn.setCellValueFactory(new TreeItemPropertyValueFactory<>("homCount"));
    
    ArrayList<TreeTableColumn<Population,?>> columns=new ArrayList<>(Arrays.asList(
        nameColumn,
        freqColumn,
        countColumn,
        numberColumn,
        homCountColumn
    ));
    // The hemizygote column exists only when isWithinNonParChrXY is true, which matches
    // createGnomadFreqNode filling hemCount only in that case.
    if(isWithinNonParChrXY){
      TreeTableColumn<Population,Integer> hemCountColumn=new TreeTableColumn<>("Hemizygotes");
      hemCountColumn.setCellValueFactory(new TreeItemPropertyValueFactory<>("hemCount"));
      columns.add(hemCountColumn);
    }
    
    getColumns().setAll(columns);
    
    // Keep the name column at least a quarter of the table width and refresh the table when that minimum changes.
    nameColumn.minWidthProperty()
        .bind(Bindings.multiply(widthProperty(),0.25));
    // The refresh is queued with runLater, so it runs on the FX thread after this change
    // notification returns, not while the width is still being propagated.
    nameColumn.minWidthProperty().addListener((obs,oldVal,newVal)->{
      Platform.runLater(this::refresh);
    });
    // The constrained policy shares the table width among the real columns, so no empty filler
    // column appears.
    setColumnResizePolicy(TreeTableView.CONSTRAINED_RESIZE_POLICY);
  }
  
  private void initData(IAEVariant variant,boolean isWithinNonParChrXY){
    // Frequency percentages come from IAEVariantPercentages, while the gnomAD allele counts are
    // read directly from the variant's genome and exome objects.
    IAEVariantPercentages variantPercentages=new IAEVariantPercentages(variant);
    
    EnumMap<IAEOneKg.FrequencyField,Double> oneKgFrequencies=variantPercentages.getOneKgFrequencies();
    EnumMap<IAEEvs.FrequencyField,Double> evsFrequencies=variantPercentages.getEvsFrequencies();
    EnumMap<IAEExAC.FrequencyField,Double> exacFrequencies=variantPercentages.getExacFrequencies();
    EnumMap<IAEGnomADFreqField,Double> gnomadFrequencies=variantPercentages.getGnomadFrequencies();
    EnumMap<IAEGnomADFreqField,IAEGnomAD.GenderedCounts> gnomadCounts=variant.getGnomad().getGenderedCounts();
    EnumMap<IAEGnomADFreqField,Double> gnomadExomeFrequencies=variantPercentages.getGnomadExomeFrequencies();
    EnumMap<IAEGnomADFreqField,IAEGnomAD.GenderedCounts> gnomadExomeCounts=variant.getGnomadExome().getGenderedCounts();
    
    // The root stays hidden, so each source appears as a top-level row.
    TreeItem<Population> sources=new TreeItem<>();
    ObservableList<TreeItem<Population>> sourceNodes=sources.getChildren();
    
    // A source whose frequency map is empty is skipped, and the remaining sources always appear in
    // this fixed order.
    if(!oneKgFrequencies.isEmpty()) sourceNodes.add(createSourceNode("1000 Genomes Project",oneKgFrequencies,SeqVarAlleleFrequencyPopup.ONE_KG_POPULATION_NAMES));
    if(!evsFrequencies.isEmpty()) sourceNodes.add(createSourceNode("Exome Sequencing Project",evsFrequencies,SeqVarAlleleFrequencyPopup.EVS_POPULATION_NAMES));
    if(!exacFrequencies.isEmpty()) sourceNodes.add(createSourceNode("ExAC",exacFrequencies,SeqVarAlleleFrequencyPopup.EXAC_POPULATION_NAMES));
    if(!gnomadFrequencies.isEmpty()) sourceNodes.add(createGnomadSourceNode("gnomAD Genome",gnomadFrequencies,gnomadCounts,isWithinNonParChrXY));
    if(!gnomadExomeFrequencies.isEmpty()) sourceNodes.add(createGnomadSourceNode("gnomAD Exome",gnomadExomeFrequencies,gnomadExomeCounts,isWithinNonParChrXY));
    
    setRoot(sources);
    setShowRoot(false);
  }
  
  private <T extends Enum<T>> TreeItem<Population> createSourceNode(String dbName,EnumMap<T,Double> frequencies,EnumMap<T,String> populationNames){
              // Rows for sources other than gnomAD carry only a name and a frequency, so their
              // count columns stay empty.
              BiFunction<T,String,TreeItem<Population>> freqNodeCreator=(popKey,freq) -> new TreeItem<>(new Population(populationNames.get(popKey),freq));
    return createSourceNode(dbName,frequencies,freqNodeCreator);
  }
  
  private TreeItem<Population> createGnomadSourceNode(String dbName,EnumMap<IAEGnomADFreqField,Double> frequencies,EnumMap<IAEGnomADFreqField,IAEGnomAD.GenderedCounts> genderedCounts,boolean isWithinNonParChrXY){
              // Each gnomAD frequency key is paired with its display name and its gendered counts,
              // and both are looked up with the same enum key.
              BiFunction<IAEGnomADFreqField,String,TreeItem<Population>> freqNodeCreator=(popKey,freqPct) -> {
                                                                                           String popName=SeqVarAlleleFrequencyPopup.GNOMAD_POPULATION_NAMES.get(popKey);
                                                                                           IAEGnomAD.GenderedCounts counts=genderedCounts.get(popKey);
              
                                                                                           return createGnomadFreqNode(popName,freqPct,counts,isWithinNonParChrXY);
                                                                                         };
    return createSourceNode(dbName,frequencies,freqNodeCreator);
  }
  
  private TreeItem<Population> createGnomadFreqNode(String populationName,String freqPct,IAEGnomAD.GenderedCounts genderedCounts,boolean isWithinNonParChrXY){
    IAEGnomAD.Counts allCounts=genderedCounts.getAll();
    IAEGnomAD.Counts maleCounts=genderedCounts.getMale();
    IAEGnomAD.Counts femaleCounts=genderedCounts.getFemale();
    
    String maleName="Male "+populationName;
    String femaleName="Female "+populationName;
    
    String maleFreqPct=formatFreqPct(maleCounts.getAfPct());
    String femaleFreqPct=formatFreqPct(femaleCounts.getAfPct());
    // The hemizygote value is the male allele count when the flag is set and null otherwise, and
    // null shows as an empty cell. Both the combined row and the male row carry this value.
    Integer hemCount=isWithinNonParChrXY ? maleCounts.getAc() : null;
    
    TreeItem<Population> allNode=new TreeItem<>(new Population(populationName,freqPct,allCounts,hemCount));
    ObservableList<TreeItem<Population>> allNodes=allNode.getChildren();
    
    // A sex-specific row is added only when getAfPct is non-null, because formatFreqPct turns null
    // into an empty string.
    if(!maleFreqPct.isEmpty()) allNodes.add(new TreeItem<>(new Population(maleName,maleFreqPct,maleCounts,hemCount)));
    // Females are given a hemizygote count of zero.
    if(!femaleFreqPct.isEmpty()) allNodes.add(new TreeItem<>(new Population(femaleName,femaleFreqPct,femaleCounts,0)));
    
    return allNode;
  }
  
  /**
   * Shared by both source builders: it sorts the entries, formats each frequency and leaves row
   * creation to the callback, so gnomAD rows can add counts and children.
   */
  private <K extends Enum<K>> TreeItem<Population> createSourceNode(String dbName,EnumMap<K,Double> frequencies,BiFunction<K,String,TreeItem<Population>> freqNodeCreator){
    TreeItem<Population> parentNode=new TreeItem<>(new Population(dbName));
    ObservableList<TreeItem<Population>> freqNodes=parentNode.getChildren();
    
    // The comparator sorts by value from highest to lowest, so a population at 0.5 is listed above
    // one at 0.02.
    SortedSet<Map.Entry<K,Double>> sortedEntries=SeqVarAlleleFrequencyPopup.entriesSortedByValues(frequencies,SeqVarAlleleFrequencyPopup.getDescendingComparator());
    for(Map.Entry<K,Double> entry : sortedEntries){
      K popKey=entry.getKey();
      String freqPct=formatFreqPct(entry.getValue());
      
      freqNodes.add(freqNodeCreator.apply(popKey,freqPct));
    }
    
    // Expanding the node means the populations are visible without the user clicking the source
    // row.
    parentNode.setExpanded(true);
    return parentNode;
  }
  
  private String formatFreqPct(Double freqPct){
    // Null becomes "", which callers treat as having no data. The default NumberFormat uses the
    // locale's grouping and at most three fraction digits, so 12.34567 shows as "12.346" in a US
    // locale.
    return freqPct==null ? "" : NumberFormat.getInstance().format(freqPct);
  }
  
  /**
   * A single row type serves every level: source rows set only the name, and any null field shows
   * as an empty cell.
   */
  public static class Population{
    private final String name;
    private final String freqPct;
    private final Integer count;
    private final Integer number;
    private final Integer homCount;
    private final Integer hemCount;
    
    Population(String name){
      this(name,null,null,null,null,null);
    }
    
    Population(String name,String freqPct){
      this(name,freqPct,null,null,null,null);
    }
    
    /**
     * This constructor unpacks the gnomAD counts into the allele count, the allele number and the
     * homozygote count, in that order.
     */
    Population(String name,String freqPct,IAEGnomAD.Counts counts,Integer hemCount){
      this(name,freqPct,counts.getAc(),counts.getAn(),counts.getHc(),hemCount);
    }
    
    public Population(String name,String freqPct,Integer count,Integer number,Integer homCount,Integer hemCount){
      this.name=name;
      this.freqPct=freqPct;
      this.count=count;
      this.number=number;
      this.homCount=homCount;
      this.hemCount=hemCount;
    }
    
    public String getName(){
      return name;
    }
    
    public String getFreqPct(){
      return freqPct;
    }
    
    public Integer getCount(){
      return count;
    }
    
    public Integer getNumber(){
      return number;
    }
    
    public Integer getHomCount(){
      return homCount;
    }
    
    public Integer getHemCount(){
      return hemCount;
    }
  }
}
