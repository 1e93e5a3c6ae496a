/*
 * Converts a tab-indented text hierarchy into a tree of TumorTypeCore nodes under an "All Tumours"
 * root and writes it as pretty-printed JSON. main needs exactly two arguments, source and
 * destination, and rejects a missing source. doConversion parses the file, then places the root in
 * a one-entry map keyed by its name before serializing it with Gson.
 */
package bd.nexus.tools;

import bd.nexus.canceront.TumorTypeCore;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import legacy.bd.util.CompletionException;

public class WHOTsvToJsonConverter
{
    public static void main(String[] args)
    {
        if (args.length == 2)
        {
            File srcFile = new File(args[0]);
            File destFile = new File(args[1]);
            try{
                if(!srcFile.exists()) {
                    throw new CompletionException("source file not found. "+srcFile.getName());
                }
                doConversion(srcFile,destFile);
            } catch(IOException e) {
                throw new CompletionException(e);
            }
        } else {
            throw new CompletionException("expected 2 arguments that are files");
        }
    }
    public static void doConversion(File src,File dest) throws IOException {
        TumorTypeCore inmem = parseTsv(src);
        Map<String,TumorTypeCore> map = new LinkedHashMap<String,TumorTypeCore>();
        map.put(inmem.getName(),inmem);
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        FileWriter w = new FileWriter(dest);
        gson.toJson(map, w);
        w.close();
    }
    /**
     * The stack holds the ancestors of prevNode. A line one level deeper pushes prevNode and
     * becomes its child; a line at the same or a shallower level pops one entry per level and
     * attaches to the new top. For lines "A", "\tB", "\tC", "D": A and D become children of the
     * root, while B and C become children of A.
     */
    private static TumorTypeCore parseTsv(File src) throws IOException {
        BufferedReader br = new BufferedReader(new FileReader(src));
        final TumorTypeCore root = new TumorTypeCore("All Tumours");
        final LinkedList<TumorTypeCore> stack= new LinkedList<TumorTypeCore>();
        stack.push(root);

        TumorTypeCore prevNode=root;
        // Starting at -1 lets the first line, at depth 0, count as one level deeper than the root.
        int lastTabPrefix = -1;
        String line;
        while((line=br.readLine())!=null) {
            // Depth is the number of fields minus one, and the last field is the label.
            // String.split drops trailing empty fields, so a line ending in tabs counts as
            // shallower than its leading tabs suggest.
            String[] withSplit = line.split("\t");
            String actualLabel = withSplit[withSplit.length-1];
            TumorTypeCore currentNode  = new TumorTypeCore(actualLabel);
            final int tabPrefixNum=withSplit.length - 1;
            // parse the tab
            if(tabPrefixNum>lastTabPrefix) {
                // it's a child
                // validate tab prefix can only increase by 1
                if((tabPrefixNum-lastTabPrefix)!=1) {
                    // For example, a depth 2 line that directly follows a depth 0 line is
                    // rejected.
                    throw new CompletionException("Unexpected tab format. Skipped more than 1 forward "+line);
                }
                stack.push(prevNode);
                prevNode.addChild(currentNode);
            } else {
            	// it's a child if "diff" is 0, else it's a sibling of (backward "diff" recursion level)
                int diff = lastTabPrefix - tabPrefixNum;
            	while(diff>0 && (!stack.isEmpty())) {
                    stack.pop();
                    diff--;
                }
                TumorTypeCore parentNode = stack.peek();
                // peek returns null on an empty LinkedList, which happens only if the pops emptied
                // the stack.
                if(parentNode==null) {
                    throw new CompletionException("Exhausted parent-stack at line "+line);
                }
                parentNode.addChild(currentNode);
            }
            // set all before next line:
            prevNode=currentNode;
            lastTabPrefix=tabPrefixNum;
        }
        return root;
    }
}
