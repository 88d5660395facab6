/**
 * Builds Huffman codes from symbol frequencies and writes codes and code lengths to a bit buffer.
 */
final class HuffmanEncoder {
    /**
     * Per-symbol counts that buildTree turns into code lengths. countCodeLengths of another
     * encoder fills them for the code-length alphabet, and clear zeroes them.
     */
    short[] frequencies;
    /**
     * Codes stored bit-reversed in their low bits, built by assignCodes or supplied by setData.
     */
    private short[] codes;
    byte[] codeLengths;
    /**
     * lengthCounts[l] is the number of symbols whose code is l+1 bits long.
     */
    private int[] lengthCounts;
    private int minLength;
    /**
     * Number of code lengths counted or written: one past the highest symbol given a code, but
     * never fewer than minLength.
     */
    int codeCount;
    private int maxLength;
    private int symbolCount;
    private BitBuffer output;

    HuffmanEncoder(int symbolCount,int minLength,int maxLength,BitBuffer output){
        this.output=output;
        this.minLength=minLength;
        this.maxLength=maxLength;
        this.symbolCount=symbolCount;
        frequencies=new short[symbolCount];
        lengthCounts=new int[maxLength];
    }

    /**
     * Requires codeLengths from buildTree or setData. A symbol seen 3 times with a 2-bit code adds
     * 6.
     */
    public final int totalBits(){
        int total=0;
        for(int i=0;i<this.symbolCount;i++)
            total+=frequencies[i]*codeLengths[i];
        return total;
    }

    /**
     * Dropping the codes and lengths means buildTree or setData must run again before writeCode.
     */
    public final void clear(){
        for(int i=this.symbolCount-1;i>=0;i--)
            frequencies[i]=0;
        codes=null;
        codeLengths=null;
    }

    public final void writeCode(int symbol){
        output.writeBits(codes[symbol]&0xFFFF,codeLengths[symbol]);
    }

    public final void setData(short[] codes,byte[] codeLengths){
        this.codes=codes;
        this.codeLengths=codeLengths;
    }

    /**
     * Builds canonical codes. nextCode[l] is the first code of length l+1, kept left-aligned in 16
     * bits, and each length starts after all shorter codes. With one 1-bit and two 2-bit codes,
     * the 1-bit code is 0 and the 2-bit codes are 10 and 11. Adding 1<<(16-len) steps one unit at
     * that length, so equal lengths get rising codes in symbol order.
     */
    public final void assignCodes(){
        int code=0,l;
        int[] nextCode=new int[this.maxLength];
        codes=new short[this.symbolCount];
        for(l=0;l<this.maxLength;l++){
            nextCode[l]=code;
            code+=lengthCounts[l]<<(15-l);
        }
        for(int i=0;i<this.codeCount;i++){
            byte len=this.codeLengths[i];
            if(len>0){
                codes[i]=DeflateEncoder.reverse16(nextCode[len-1]);
                nextCode[len-1]+=1<<(16-len);
            }
        }
    }

    /**
     * Builds a Huffman tree from frequencies, then derives codeLengths and lengthCounts with no
     * code longer than maxLength, and sets codeCount. The heap first holds symbol indices keyed by
     * frequency, and later node indices keyed by weights.
     */
    public final void buildTree(){
        int[] tree;
        byte clen;
        int[] heap,weights;
        int last,codeIndex=0,parent,child,minDepth;
        last=0;
        heap=new int[this.symbolCount];
        for(int i=0;i<this.symbolCount;i++){
            short weight=frequencies[i];
            if(weight!=0){
                int path=last++;
                while(path>0&&frequencies[heap[parent=(path-1)/2]]>weight){
                    heap[path]=heap[parent];
                    path=parent;
                }
                heap[path]=i;
                codeIndex=i;
            }
        }
        // make sure the tree has at least two leaves
        while(last<2){
            int freqIndex=last++;
            // When only symbols 0 or 1 are used, the next indices after codeIndex are added.
            // Otherwise symbol 0 is the filler, so using only symbol 5 gives leaves 5 and 0.
            if(codeIndex<2)
                heap[freqIndex]=++codeIndex;
            else
                heap[freqIndex]=0;
        }
        this.codeCount=Math.max(codeIndex+1,this.minLength);
        // Each node takes two ints. A leaf holds its symbol and -1, and an inner node holds its
        // two child node indices. Leaves fill 0..last-1 and inner nodes follow in merge order, so
        // the root is the last node.
        tree=new int[4*last-2];
        weights=new int[2*last-1];
        int pos=last;
        for(int i=0;i<last;i++){
            int ch=heap[i];
            tree[2*i]=ch;
            tree[2*i+1]=-1;//Indicate leaf (no left or right child index)
            // The low 8 bits of a weight hold subtree depth, so among equal frequencies the
            // shallower subtree is taken first.
            weights[i]=frequencies[ch]<<8;
            heap[i]=i;
        }
        do{
            // Takes the lightest node, then fills the hole by moving the smaller child up down to
            // the bottom and sifting the last heap entry up from there.
            parent=heap[0];
            last--;
            int lastNode=heap[last],pathLen=0,lastWeight=weights[lastNode];
            child=1;
            while(child<last){
                if((child+1<last)&&(weights[heap[child]]>weights[heap[child+1]]))
                    child++;
                heap[pathLen]=heap[child];
                pathLen=child;
                child=2*child+1;
            }
            child=pathLen;
            while(child>0&&weights[heap[pathLen=(child-1)/2]]>lastWeight){
                heap[child]=heap[pathLen];
                child=pathLen;
            }
            heap[child]=lastNode;
            child=heap[0];
            tree[2*pos]=parent;
            tree[2*pos+1]=child;
            minDepth=Math.min(weights[parent]&0xFF,weights[child]&0xFF);
            // Adding two weights also adds their depths. Subtracting the smaller depth and adding
            // 1 leaves the deeper one plus one, so depths 0 and 2 give 3.
            int newWeight=weights[pos]=weights[parent]+weights[child]-minDepth+1;
            pathLen=0;
            child=1;
            while(child<last){
                if((child+1<last)&&(weights[heap[child]]>weights[heap[child+1]]))
                    child++;
                heap[pathLen]=heap[child];
                pathLen=child;
                child=2*child+1;
            }
            child=pathLen;
            while(child>0&&weights[heap[pathLen=(child-1)/2]]>newWeight){
                heap[child]=heap[pathLen];
                child=pathLen;
            }
            heap[child]=pos++;
        }while(last>1);
        this.codeLengths=new byte[this.symbolCount];
        pos=tree.length/2;
        int parents=(pos+1)/2;
        int overflowed=0;
        for(int i=0;i<this.maxLength;i++)
            this.lengthCounts[i]=0;
        weights=new int[pos];
        // weights now holds node depths. Nodes are visited from the root down, and a child always
        // has a lower index than its parent, so its depth is set before it is read.
        int i=pos-1;
        weights[i]=0;
        for(i=pos-1;i>=0;i--){
            if(tree[2*i+1]!=-1){
                clen=(byte)(weights[i]+1);
                // Depths beyond maxLength are clamped and counted in overflowed, which the block
                // below repairs.
                if(clen>this.maxLength){
                    clen=(byte)this.maxLength;
                    overflowed=overflowed+1;
                }
                weights[tree[2*i+1]]=clen;
                weights[tree[2*i]]=clen;
            }
            else{// is leaf
                int bitLength=weights[i];
                this.lengthCounts[bitLength-1]=this.lengthCounts[bitLength-1]+1;
                this.codeLengths[tree[2*i]]=(byte)weights[i];
            }
        }
        // Moves counts from the longest non-empty shorter length toward longer lengths, reducing
        // overflowed by each step's value. It then corrects the two longest counts by what
        // remains. Lengths are then dealt out again by walking the children of inner nodes in
        // merge order, lightest first, with the longest lengths going to the leaves met first.
        if(overflowed!=0){
            // move nodes to longer lengths until the overflow is absorbed
            i=this.maxLength-1;
            do{
                while(this.lengthCounts[--i]==0){
                }
                do{
                    this.lengthCounts[i]=this.lengthCounts[i]-1;
                    i=i+1;
                    this.lengthCounts[i]=this.lengthCounts[i]+1;
                    overflowed=overflowed-(1<<(this.maxLength-1-i));
                }while((overflowed>0)&&(i<(this.maxLength-1)));
            }while(overflowed>0);
            this.lengthCounts[this.maxLength-1]=this.lengthCounts[this.maxLength-1]+overflowed;
            this.lengthCounts[this.maxLength-2]=this.lengthCounts[this.maxLength-2]-overflowed;
            pos=2*parents;
            for(i=this.maxLength;i!=0;i--){
                int n=this.lengthCounts[i-1];
                while(n>0){
                    int childPos=2*tree[pos++];
                    if(tree[childPos+1]==-1){
                        codeLengths[tree[childPos]]=(byte)i;
                        n--;
                    }
                }
            }
        }
    }

    /**
     * Counts, in target's frequencies, the Deflate code-length symbols needed to send this
     * encoder's lengths. Symbols 0-15 are literal lengths, 16 repeats the previous length 3-6
     * times, 17 sends 3-10 zeros and 18 sends 11-138 zeros. A new nonzero length is counted
     * literally first, so five 5s count one literal 5 and one 16. Runs under 3 stay literal.
     */
    public final void countCodeLengths(HuffmanEncoder target){
        byte previous=-1;
        byte codeLen;
        int repeat,maxRep;
        int i=0;
        while(i<this.codeCount){
            repeat=1;
            if((codeLen=codeLengths[i])==0){
                maxRep=138;
            }
            else{
                maxRep=6;
                if(previous!=codeLen){
                    target.frequencies[codeLen]++;
                    repeat=0;
                }
            }
            i++;
            previous=codeLen;
            while((i<this.codeCount)&&(previous==codeLengths[i])){
                i++;
                if(++repeat>=maxRep)
                    break;
            }
            if(repeat<3)
                target.frequencies[previous]+=repeat;
            else if(previous!=0)
                target.frequencies[16]++;
            else if(repeat<=10)
                target.frequencies[17]++;
            else
                target.frequencies[18]++;
        }
    }

    /**
     * Walks the lengths exactly as countCodeLengths does, so target's codes should come from those
     * counts through buildTree and assignCodes. Repeat counts follow as extra bits: 2 for 16, 3
     * for 17 and 7 for 18. Twelve zeros write 18 and then the value 1.
     */
    public final void writeCodeLengths(HuffmanEncoder target){
        byte previous=-1;
        byte codeLen;
        int repeat,maxRepeat;
        int i=0;
        while(i<this.codeCount){
            repeat=1;
            if((codeLen=codeLengths[i])==0){
                maxRepeat=138;
            }
            else{
                maxRepeat=6;
                if(previous!=codeLen){
                    target.writeCode(codeLen);
                    repeat=0;
                }
            }
            i++;
            previous=codeLen;
            while((i<this.codeCount)&&(previous==codeLengths[i])){
                i++;
                if(++repeat>=maxRepeat)
                    break;
            }
            if(repeat<3){
                while((repeat--)>0)
                    target.writeCode(previous);
            }
            else if(previous!=0){
                target.writeCode(16);
                output.writeBits(repeat-3,2);
            }
            else{
                if(repeat<=10){
                    target.writeCode(17);
                    output.writeBits(repeat-3,3);
                }
                else{
                    target.writeCode(18);
                    output.writeBits(repeat-11,7);
                }
            }
        }
    }
}
