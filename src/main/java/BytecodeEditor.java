/*
 * Keeps a bytecode listing as a Vector of text lines and edits it like a small text editor. The
 * cursor is a column plus a line equal to topLine plus rowInWindow, the view scrolls in a window
 * of windowHeight rows, and a selection runs from a saved mark to the cursor. computeLineOffsets
 * gives every line a byte offset from its mnemonic through Opcodes, and label lines take no bytes.
 * The constructor rewrites relative branch and switch targets as LabelN names with matching
 * LabelN: lines, and labelsToOffsets turns them back into relative numbers and deletes those
 * lines.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class BytecodeEditor {
    /**
     * Holds one String per line. Instruction lines are a mnemonic followed by space-separated
     * operands, which computeLineOffsets and the label methods parse.
     */
    public Vector lines;
    /**
     * True while a selection is open. When it is set, insert first deletes the text between the
     * mark and the cursor, and backspace deletes that text instead of one character.
     */
    public boolean selecting=false;
    /**
     * When set, every insert and backspace rebuilds lineOffsets. Otherwise the offsets can go
     * stale until computeLineOffsets or labelsToOffsets runs again.
     */
    public boolean autoLayout=false;
    /**
     * Byte offset of each line, indexed like lines. A label line gets the same offset as the
     * instruction that follows it.
     */
    public int[] lineOffsets;
    public int cursorCol;
    /**
     * Cursor row relative to topLine. getCurrentLine adds the two, so scrolling must change both
     * together to keep the current line the same.
     */
    public int rowInWindow;
    public int layoutVersion;
    public int topLine;
    /**
     * Anchor of the selection, set by beginSelection. The cursor is the other end.
     */
    private int markCol;
    private int markRow;
    /**
     * Ordered selection bounds filled by normalizeSelection. The start never comes after the end.
     */
    public int selStartCol;
    public int selStartRow;
    public int selEndCol;
    public int selEndRow;
    private int windowHeight;

    /**
     * Only the first line gets a two-space indent here. insertLabels computes offsets on the raw
     * text before it adds label lines. The second computeLineOffsets call is needed because those
     * inserted lines shift every later index.
     */
    public BytecodeEditor(String str,int windowHeight){
        this.windowHeight=windowHeight;
        lines=new Vector();
        String[] charLines=TextUtil.split(str,"\n");
        for(int i=0;i<charLines.length;i++){
            lines.addElement(charLines[i]);
        }
        lines.setElementAt("  "+lines.elementAt(0).toString(),0);
        insertLabels();
        computeLineOffsets();
        topLine=0;
        layoutVersion=0;
        cursorCol=0;
        rowInWindow=0;
    }

    public final void moveCursor(int direction){
        switch(direction){
            case 0:
                if(cursorCol>0){
                    cursorCol--;
                    return;
                }
                if(getCurrentLine()>0)
                    cursorCol=lines.elementAt(getCurrentLine()-1).toString().length();
                // continues with moving up a line
            case 1:
                if(getCurrentLine()>0){
                    rowInWindow--;
                    // Scrolls up one line rather than leave the cursor above the window. When
                    // topLine is 0 the row cannot go negative, because the current line was above
                    // 0.
                    if(rowInWindow<0&&topLine>0){
                        rowInWindow=0;
                        topLine--;
                    }
                    if(cursorCol>lines.elementAt(getCurrentLine()).toString().length()){
                        cursorCol=lines.elementAt(getCurrentLine()).toString().length();
                        break;
                    }
                }
                break;
            case 2:
                if(cursorCol<lines.elementAt(getCurrentLine()).toString().length()){
                    cursorCol++;
                    return;
                }
                if((lines.size()>(getCurrentLine()+1))&&getCurrentLine()<lines.size())
                    cursorCol=0;
                // continues with moving down a line
            case 3:
                if(getCurrentLine()<(lines.size()-1)){
                    rowInWindow++;
                    // Moving past the bottom row scrolls the window down one line and keeps the
                    // cursor on the last visible row.
                    if(rowInWindow==windowHeight){
                        rowInWindow=windowHeight-1;
                        topLine++;
                    }
                    // Clamps the column when the new line is shorter than the old one.
                    if(cursorCol>lines.elementAt(getCurrentLine()).toString().length()){
                        cursorCol=lines.elementAt(getCurrentLine()).toString().length();
                    }
                }
                break;
        }
    }

    /**
     * The text is split on newlines and placed at the cursor in one of three ways, depending on
     * whether the cursor is at column 0, at the end of the line or inside it. The cursor finishes
     * after the last inserted piece. For example, inserting X, a newline and Y at column 3 of
     * abcdef leaves abcX and Ydef, with the cursor at column 1 of the second line.
     */
    public final void insert(String text){
        String[] subLines=TextUtil.split(text,"\n");
        if(selecting){
            backspace();
        }
        if(cursorCol==0){
            if(subLines.length>1){
                // At column 0 the whole original line becomes the tail of the last inserted piece.
                String rightHalf=lines.elementAt(getCurrentLine()).toString();
                lines.setElementAt(subLines[0],getCurrentLine());
                for(int i=1;i<subLines.length-1;i++){
                    // Each extra line bumps rowInWindow first, so the insert index moves down one.
                    // The row may pass the bottom of the window here until setCursorPosition
                    // re-scrolls with the current line.
                    rowInWindow++;
                    lines.insertElementAt(subLines[i],getCurrentLine());
                }
                rowInWindow++;
                lines.insertElementAt(subLines[subLines.length-1]+rightHalf,getCurrentLine());
            }
            else{
                lines.setElementAt(subLines[0]+lines.elementAt(getCurrentLine()).toString(),getCurrentLine());
            }
            setCursorPosition(subLines[subLines.length-1].length(),getCurrentLine());
        }
        else if(cursorCol==lines.elementAt(getCurrentLine()).toString().length()){
            lines.setElementAt(lines.elementAt(getCurrentLine()).toString()+subLines[0],getCurrentLine());
            if(subLines.length>1){
                for(int i=1;i<subLines.length;i++){
                    rowInWindow++;
                    lines.insertElementAt(subLines[i],getCurrentLine());
                }
            }
            setCursorPosition(lines.elementAt(getCurrentLine()).toString().length(),getCurrentLine());
        }
        else{
            String strLine=lines.elementAt(getCurrentLine()).toString();
            if(subLines.length>1){
                lines.setElementAt(strLine.substring(0,cursorCol)+subLines[0],getCurrentLine());
                for(int i=1;i<subLines.length-1;i++){
                    rowInWindow++;
                    lines.insertElementAt(subLines[i],getCurrentLine());
                }
                rowInWindow++;
                lines.insertElementAt(subLines[subLines.length-1]+strLine.substring(cursorCol),getCurrentLine());
                setCursorPosition(subLines[subLines.length-1].length(),getCurrentLine());
            }
            else{
                lines.setElementAt(strLine.substring(0,cursorCol)+subLines[0]+strLine.substring(cursorCol),getCurrentLine());
                setCursorPosition(strLine.substring(0,cursorCol).length()+subLines[0].length(),getCurrentLine());
            }
        }
        if(autoLayout){
            computeLineOffsets();
        }
    }

    /**
     * Without a selection, deletes the character before the cursor, or at column 0 joins the
     * current line onto the previous one. At the very start of the text it does nothing. With a
     * selection, deletes from the ordered start to the end and leaves the cursor at the start.
     */
    public final void backspace(){
        if(selecting){
            normalizeSelection();
            setCursorPosition(selStartCol,selStartRow);
            // Each removal steps i and selEndRow back together. The line that shifted into slot i
            // is then visited next, and the end row still points at the same text.
            for(int i=selStartRow;i<=selEndRow;i++){
                if(selStartRow==selEndRow){
                    lines.setElementAt(lines.elementAt(selStartRow).toString().substring(0,selStartCol)+lines.elementAt(selStartRow).toString().substring(selEndCol),selStartRow);
                }
                else if(i==selStartRow){
                    if(selStartCol!=0)
                        lines.setElementAt(lines.elementAt(i).toString().substring(0,selStartCol),i);
                    else{
                        lines.removeElementAt(i);
                        selEndRow--;
                        i--;
                    }
                }
                else if(i==selEndRow){
                    if(selEndCol!=lines.elementAt(i).toString().length())
                        lines.setElementAt(lines.elementAt(i).toString().substring(selEndCol),i);
                    else{
                        lines.removeElementAt(i);
                        selEndRow--;
                        i--;
                    }
                }
                else{
                    lines.removeElementAt(i);
                    selEndRow--;
                    i--;
                }
            }
            selecting=false;
        }
        else{
            if(cursorCol!=0||getCurrentLine()!=0){
                if(cursorCol>0){
                    lines.setElementAt(TextUtil.removeCharAt(lines.elementAt(getCurrentLine()).toString(),--cursorCol),getCurrentLine());
                }
                else{
                    // Moving the row up makes the previous line current. The cursor goes to its
                    // end, the following line is appended and then removed. If the row went above
                    // the window, the window scrolls up one, so the current line stays the same.
                    rowInWindow--;
                    cursorCol=lines.elementAt(getCurrentLine()).toString().length();
                    lines.setElementAt(lines.elementAt(getCurrentLine()).toString()+lines.elementAt(getCurrentLine()+1).toString(),getCurrentLine());
                    lines.removeElementAt(getCurrentLine()+1);
                    if(rowInWindow<0&&topLine>0){
                        rowInWindow=0;
                        topLine--;
                    }
                }
            }
        }
        if(autoLayout){
            computeLineOffsets();
        }
    }

    /**
     * Returns an empty string when no selection is open. Otherwise it joins the parts between the
     * ordered bounds with newline characters and puts no newline after the last part.
     */
    public final String getSelectedText(){
        String text="";
        if(selecting){
            normalizeSelection();
            if(selStartRow==selEndRow){
                text=lines.elementAt(selStartRow).toString().substring(selStartCol,selEndCol);
            }
            else{
                for(int i=selStartRow;i<=selEndRow;i++){
                    if(i==selStartRow)
                        text=lines.elementAt(i).toString().substring(selStartCol)+"\n";
                    else if(i==selEndRow){
                        text=text+lines.elementAt(i).toString().substring(0,selEndCol);
                    }
                    else{
                        text=text+lines.elementAt(i).toString()+"\n";
                    }
                }
            }
        }
        return text;
    }

    /**
     * The text is copied before backspace deletes it. The order matters because backspace clears
     * selecting.
     */
    public final String cutSelection(){
        String text="";
        if(selecting){
            text=getSelectedText();
            backspace();
        }
        return text;
    }

    public final void setCursorPosition(int col,int line){
        cursorCol=col;
        if(line<topLine){
            rowInWindow=0;
            topLine=line;
        }
        else if(line>topLine+windowHeight-1){
            rowInWindow=windowHeight-1;
            topLine=line-windowHeight+1;
        }
        else{
            rowInWindow=line-topLine;
        }
    }

    public final int getCurrentLine(){
        return rowInWindow+topLine;
    }

    /**
     * Saves the cursor as the fixed end of the selection. Later cursor moves define the other end.
     */
    public final void beginSelection(){
        selecting=true;
        markCol=cursorCol;
        markRow=getCurrentLine();
    }

    /**
     * Orders the mark and the cursor into a start and an end. On one row only the columns are
     * compared. Across rows each column follows its row, so a mark at row 7 column 2 and a cursor
     * at row 3 column 9 give a start of row 3 column 9 and an end of row 7 column 2.
     */
    public final void normalizeSelection(){
        if(markRow==getCurrentLine()){
            selStartCol=markCol<cursorCol?markCol:cursorCol;
            selEndCol=markCol<cursorCol?cursorCol:markCol;
            selEndRow=selStartRow=getCurrentLine();
        }
        else{
            selStartCol=markRow<getCurrentLine()?markCol:cursorCol;
            selEndCol=markRow<getCurrentLine()?cursorCol:markCol;
            selStartRow=markRow<getCurrentLine()?markRow:getCurrentLine();
            selEndRow=markRow<getCurrentLine()?getCurrentLine():markRow;
        }
    }

    /**
     * Reapplying the current line keeps rowInWindow inside the new height, scrolling if the window
     * shrank.
     */
    public final void setWindowHeight(int height){
        windowHeight=height;
        setCursorPosition(cursorCol,getCurrentLine());
    }

    /**
     * Each line's offset is its index (one byte per line), plus the bytes earlier instructions use
     * beyond their opcode byte, minus the number of earlier label lines. Only the previous line is
     * examined at each step. A line with no space that is not a label counts as a one-byte
     * instruction.
     */
    public final void computeLineOffsets(){
        int[] results=new int[lines.size()];
        int offsetCount=0;
        int labelCount=0;
        for(int i=0;i<results.length;i++){
            if(i>0){
                String lineStr=lines.elementAt(i-1).toString().trim();
                int spaceIndex=lineStr.indexOf(' ');
                if(spaceIndex>=0){
                    String mnemonicStr=lineStr.substring(0,spaceIndex);
                    int opcode=Opcodes.lookup(mnemonicStr);
                    int length=Opcodes.getLength(opcode);
                    // Lengths 170 and 171 are handled as the variable-size tableswitch and
                    // lookupswitch forms. Their size comes from their operands, not from a fixed
                    // length.
                    switch(length){
                        case 170:
                            try{
                                int oldCount=offsetCount;
                                // The position just after the opcode byte is
                                // i+offsetCount-labelCount. Padding bytes are added until that
                                // position is a multiple of 4, at most three of them, so the
                                // switch operands start 4-byte aligned.
                                while(offsetCount<oldCount+4&&((i+offsetCount-labelCount)%4!=0))
                                    offsetCount++;
                                String[] pair=TextUtil.split(lineStr," ");
                                if(pair.length>2){
                                    String[] cases=TextUtil.split(pair[2],",");
                                    int min=Integer.parseInt(cases[0].substring(0,cases[0].indexOf(':')));
                                    int max=Integer.parseInt(cases[cases.length-1].substring(0,cases[cases.length-1].indexOf(':')));
                                    // A table from min to max has default, low and high words plus
                                    // one word per key. Cases 0 to 2 give 4*(2-0+4) = 24 bytes.
                                    offsetCount+=4*(max-min+4);
                                }
                            }
                            catch(Exception e){
                                // a malformed switch line adds no table size
                            }
                            break;
                        case 171:{
                            int oldCount=offsetCount;
                            while(offsetCount<oldCount+4&&((i+offsetCount-labelCount)%4!=0))
                                offsetCount++;
                            String[] pair=TextUtil.split(lineStr," ");
                            if(pair.length>2){
                                String[] cases=TextUtil.split(pair[2],",");
                                if(cases!=null)
                                    offsetCount+=8*(cases.length+1);
                            }
                            break;
                        }
                        default:
                            // The opcode byte is already counted through the line index, so only
                            // length-1 is added.
                            offsetCount=offsetCount+length-1;
                            break;
                    }
                }
                else if(lineStr.startsWith("Label")){
                    labelCount++;
                }
            }
            results[i]=offsetCount+i-labelCount;
        }
        lineOffsets=results;
    }

    /**
     * Works on the raw listing, where branch operands are relative offsets. Each target becomes
     * the absolute offset lineOffsets[i] plus the operand, the operand is replaced by LabelN, and
     * the line is re-indented. Switch lines also convert the default and every key:offset case.
     * The Hashtable keeps each target only once.
     */
    private void insertLabels(){
        computeLineOffsets();
        String instruction;
        String branchLabel;
        int opcode;
        Hashtable branches=new Hashtable();
        for(int i=0;i<lines.size();i++){
            if(lines.elementAt(i).toString().trim().indexOf(' ')>=0){
                String[] tokens=TextUtil.split(lines.elementAt(i).toString().trim()," ");
                instruction=tokens[0];
                opcode=Opcodes.lookup(instruction);
                if(Opcodes.isBranch(opcode)){
                    int diff=Integer.parseInt(tokens[1]);
                    int ofst=lineOffsets[i]+diff;
                    branchLabel="Label"+ofst;
                    lines.setElementAt("  "+tokens[0]+" "+branchLabel,i);
                    branches.put(branchLabel,new Integer(ofst));
                }
                else if(opcode==171||opcode==170){
                    String complexInstr=tokens[0];
                    int diff=Integer.parseInt(tokens[1]);
                    int ofst=lineOffsets[i]+diff;
                    branchLabel="Label"+ofst;
                    complexInstr=complexInstr+" "+branchLabel+" ";
                    branches.put(branchLabel,new Integer(ofst));
                    String[] cases=TextUtil.split(tokens[2],",");
                    for(int l=0;l<cases.length;l++){
                        String casePre=cases[l].substring(0,cases[l].indexOf(':'));
                        complexInstr=complexInstr+casePre+":";
                        int offset=Integer.parseInt(cases[l].substring(cases[l].indexOf(':')+1));
                        int labOfst=lineOffsets[i]+offset;
                        String labelStr="Label"+labOfst;
                        complexInstr=complexInstr+labelStr+",";
                        branches.put(labelStr,new Integer(labOfst));
                    }
                    lines.setElementAt("  "+complexInstr.substring(0,complexInstr.length()-1),i);
                }
            }
        }
        if(!branches.isEmpty()){
            int[] sorted=new int[branches.size()];
            int index=0;
            Enumeration enumer=branches.keys();
            while(enumer.hasMoreElements()){
                String key=(String)enumer.nextElement();
                sorted[index++]=Integer.parseInt(branches.get(key).toString());
            }
            NameSet.sort(sorted);
            int branchCount=0;
            for(int j=0;j<sorted.length;j++){
                int val=sorted[j];
                String labelLine="Label"+val+":";
                int insPoint=TextUtil.findIndex(lineOffsets,val);
                lines.insertElementAt(labelLine,insPoint+branchCount++);
            }
        }
    }

    private void removeLabels(){
        String line;
        for(int i=0;i<lines.size();i++){
            line=lines.elementAt(i).toString().trim();
            // Removing shifts the next line into slot i, so i steps back to look at it again.
            if(line.startsWith("Label")){
                lines.removeElementAt(i--);
            }
        }
    }

    /**
     * Reverses insertLabels. Offsets are recomputed first, since edits may have left them stale.
     * Each LabelN: line maps to its offset, and every branch and switch target is rewritten as the
     * target minus the instruction's own offset. Rewritten lines lose their leading indent, and
     * nothing changes when no label lines exist.
     */
    public final void labelsToOffsets(){
        computeLineOffsets();
        Hashtable locations=new Hashtable();
        String line;
        for(int i=0;i<lines.size();i++){
            line=lines.elementAt(i).toString().trim();
            if(line.startsWith("Label"))
                locations.put(line,new Integer(lineOffsets[i]));
        }
        if(!locations.isEmpty()){
            String[] tokens;
            int opcode;
            for(int i=0;i<lines.size();i++){
                if(lines.elementAt(i).toString().trim().indexOf(' ')>=0){
                    tokens=TextUtil.split(lines.elementAt(i).toString().trim()," ");
                    opcode=Opcodes.lookup(tokens[0]);
                    if(Opcodes.isBranch(opcode)){
                        // Label names are stored with their trailing colon, so the operand gets
                        // one added for the lookup.
                        int dest=Integer.parseInt(locations.get(tokens[1]+":").toString());
                        int offset=lineOffsets[i];
                        String lineStr=tokens[0]+" "+String.valueOf(dest-offset);
                        lines.setElementAt(lineStr,i);
                    }
                    else if(opcode==171||opcode==170){
                        String complexLine=tokens[0]+" ";
                        int complexDest=Integer.parseInt(locations.get(tokens[1]+":").toString());
                        int offset=lineOffsets[i];
                        complexLine+=String.valueOf(complexDest-offset)+" ";
                        String[] cases=TextUtil.split(tokens[2],",");
                        for(int j=0;j<cases.length;j++){
                            String cse=cases[j];
                            int colon=cse.indexOf(':');
                            complexLine=complexLine+cse.substring(0,colon)+":";
                            int val=Integer.parseInt(locations.get(cse.substring(colon+1)+":").toString());
                            complexLine+=String.valueOf(val-offset)+",";
                        }
                        lines.setElementAt(complexLine.substring(0,complexLine.length()-1),i);
                    }
                }
            }
            // Deleting the label lines leaves instruction offsets unchanged, since labels take no
            // bytes.
            removeLabels();
        }
    }
}
