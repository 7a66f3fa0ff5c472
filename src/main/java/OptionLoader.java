/*
 * Reads tagged text resources through canvas.readText and fills static lookup tables on other
 * classes: monster definitions, world-map areas, monster images, tile maps, hints, exit links,
 * skills, medicines, achievements, and the game settings read by loadConfig. Every loader follows
 * the same pattern. It reads a count from an @count line and allocates an array of exactly that
 * size. It then walks a moving cursor p with indexOf to pull each "@tag=value" field, whose value
 * ends at the next '|' or at the CR LF line end. Each search starts from the previous position, so
 * fields must appear in the order the code reads them. Nothing here catches the exceptions that
 * substring or Integer.parseInt throw on malformed text, so one bad record stops the whole load.
 */
import java.util.Vector;

/**
 * Keeps the canvas for the instance method loadConfig; the static loaders take the canvas as an
 * argument instead and need no instance.
 */
public final class OptionLoader
{

    MainCanvas canvas;
    
    public OptionLoader(MainCanvas canvas)
    {
       this.canvas = canvas;
    }
   
    //加载怪兽
    static void loadMonsters(MainCanvas canvas)
    {
       
        // Replaces Fighter.unitTypes with one MonsterDef per @monster record. The slot is the
        // record's position in the text, not its @id value.
        String sbuf=canvas.readText("/option/monster.txt");
            // The count is the text between the '=' after @count and the end of that line. It
            // sizes the table exactly, so the text must hold at least that many @monster records.
            int p=sbuf.indexOf("@count",0);
            p=sbuf.indexOf("=", p);
            int p1=sbuf.indexOf("\r\n",p);
            String sub=sbuf.substring(p+1,p1);
            Fighter.unitTypes=new MonsterDef[Integer.parseInt(sub)];
            int sp_count=Fighter.unitTypes.length;
            // For the first record p1 is the end of the @count line. For later records it is the
            // end of the previous record's @item line, set below, so each @monster search starts
            // past the last record.
            for(int i=0;i<sp_count;++i)
            {
                p=sbuf.indexOf("@monster",p1);
                // Each field is read the same way: find the tag, then its '=', then the next '|';
                // the value is the text between them. Because each search starts at the last '=',
                // the tags must come in exactly this order within a record.
                p=sbuf.indexOf("@id",p);
                p=sbuf.indexOf("=", p);
                int p2=sbuf.indexOf("|",p);
                sub=sbuf.substring(p+1,p2);
                int id_=Integer.parseInt(sub);

                p=sbuf.indexOf("@type",p);
                p=sbuf.indexOf("=", p);
                p2=sbuf.indexOf("|",p);
                sub=sbuf.substring(p+1,p2);
                int type=Integer.parseInt(sub);

                p=sbuf.indexOf("@name",p);
                p=sbuf.indexOf("=", p);
                p2=sbuf.indexOf("|",p);
                sub=sbuf.substring(p+1,p2);
                String name=sub;

                p=sbuf.indexOf("@useWID",p);
                p=sbuf.indexOf("=", p);
                p2=sbuf.indexOf("|",p);
                sub=sbuf.substring(p+1,p2);
                int useWID=Integer.parseInt(sub);

                // The @monsterimgID value becomes MonsterDef.imageId.
                p=sbuf.indexOf("@monsterimgID=",p);
                p=sbuf.indexOf("=", p);
                p2=sbuf.indexOf("|",p);
                sub=sbuf.substring(p+1,p2);
                int face=Integer.parseInt(sub);

                p=sbuf.indexOf("@baseAtt=",p);
                p=sbuf.indexOf("=", p);
                p2=sbuf.indexOf("|",p);
                sub=sbuf.substring(p+1,p2);
                // @baseAtt must hold exactly eight comma-separated integers, e.g.
                // "10,5,3,0,0,0,1,2". The last one has no comma, so pe falls back to the string
                // length. With fewer than eight values, pp1 passes the end and substring throws.
                int pp1=0,att_count=8;
                int atts[]=new int[att_count];
                for(int j=0;j<att_count;++j)
                {
                    int pe=sub.indexOf(",",pp1);
                    if(pe==-1)
                       pe=sub.length();
                    String sub2=sub.substring(pp1,pe);
                    pp1=pe+1;
                    atts[j]=Integer.parseInt(sub2);
                }


                // @point is optional and counts only when it is found before the end of the line
                // that holds the @baseAtt value. Otherwise ppnt stays four zeros and p2 still
                // marks the close of @baseAtt.
                p=sbuf.indexOf("@point=",p);
                int pp=0,ppnt[]=new int[4];
                if(p!=-1 && p<sbuf.indexOf("\r\n",p2))
                {
                    p=sbuf.indexOf("=",p);
                    p2=sbuf.indexOf("|",p);
                    sub=sbuf.substring(p+1,p2);
                    pp=0;
                    for(int j=0;j<4;++j)
                    {
                        int pe=sub.indexOf(",",pp);
                        if(pe==-1)
                           pe=sub.length();
                        String sub2=sub.substring(pp,pe);
                        pp=pe+1;
                        ppnt[j]=Integer.parseInt(sub2);
                    }
                }


                // searched from the @point value, or from the @baseAtt value when the record has no @point
                p=sbuf.indexOf("@aciverange=",p2);
                // Parsed like @point: four comma-separated integers, left as zeros when the tag is
                // absent from the current line.
                int hitRanges[]=new int[4];
                if(p!=-1 && p<sbuf.indexOf("\r\n",p2))
                {
                    p=sbuf.indexOf("=",p);
                    p2=sbuf.indexOf("|",p);
                    sub=sbuf.substring(p+1,p2);
                    pp=0;
                    for(int j=0;j<4;++j)
                    {
                        int pe=sub.indexOf(",",pp);
                        if(pe==-1)
                           pe=sub.length();
                        String sub2=sub.substring(pp,pe);
                        pp=pe+1;
                        hitRanges[j]=Integer.parseInt(sub2);
                    }
                }

                // @item runs to the line end, so it must be the record's last field. Moving p1 to
                // that line end is what positions the next record's @monster search.
                p=sbuf.indexOf("@item=",p2);
                p1=sbuf.indexOf("\r\n",p);
                sub=sbuf.substring(sbuf.indexOf("=",p)+1, p1);


                 int[][] drops_=null;
                 // An empty @item value leaves drops_ null, so a monster without drops gets a null
                 // drops array, not an empty one.
                 if(sub==null || sub.equals(""))
                 {
                 
                
                 }else
                 {
                     
                     // Drops are comma-separated "itemId&chance" pairs; "12&30,15&5" gives {12,30}
                     // and {15,5}. This loop handles every entry followed by a comma. Any trailing
                     // comma would leave an empty final entry, and substring(0,-1) throws on it.
                     Vector b2=new Vector();
                     int p4=0,p5=0,p6=0;
                     p5=sub.indexOf(",",p4);
                     while(p5!=-1)
                     {
                         String s_sub2=sub.substring(p4,p5);
                         p6=s_sub2.indexOf("&",0);
                         // The text before '&' is the item id; the second pass over the same entry
                         // takes the text after '&' as the second number.
                         s_sub2=s_sub2.substring(0,p6);
                         int itID1=Integer.parseInt(s_sub2);
                         s_sub2=sub.substring(p4,p5);
                         p6=s_sub2.indexOf("&",0);
                         s_sub2=s_sub2.substring(p6+1,s_sub2.length());
                         int gailv=Integer.parseInt(s_sub2);
                         
                         int itD[]=new int[2];
                         itD[0]=itID1;
                         itD[1]=gailv;
                         
                         b2.addElement(itD);
                         p4=p5+1;
                         p5=sub.indexOf(",",p4);
                     }

                     // Always true once the loop ends. It adds the entry after the last comma, or
                     // the only entry when there is no comma.
                     if(p5==-1)
                     {
                         String s_sub2=sub.substring(p4,sub.length());
                         p6=s_sub2.indexOf("&",0);
                         s_sub2=s_sub2.substring(0,p6);
                         int itID1=Integer.parseInt(s_sub2);

                         s_sub2=sub.substring(p4,sub.length());
                         p6=s_sub2.indexOf("&",0);
                         s_sub2=s_sub2.substring(p6+1,s_sub2.length());
                         int gailv=Integer.parseInt(s_sub2);

                         int itD[]=new int[2];
                         itD[0]=itID1;
                         itD[1]=gailv;

                         b2.addElement(itD);
                     }

                     // This branch always adds at least one pair, so drops_ is non-null here.
                     int drop_count=b2.size();
                     if(drop_count>0){
                        drops_=new int[drop_count][2];
                        for(int di=0;di<drop_count;++di)
                             {
                                 drops_[di]=(int[])b2.elementAt(di);
                             }
                      }
                      
                 }
                 
                 // Written in place into slot i of the array allocated above.
                 Fighter.unitTypes[i]=new MonsterDef();
                 Fighter.unitTypes[i].name=name;
                 Fighter.unitTypes[i].imageId=face;
                 Fighter.unitTypes[i].useWid=useWID;
               
                 Fighter.unitTypes[i].baseStats=atts;
                 Fighter.unitTypes[i].drops=drops_;

               

            }
    }
   
    static void loadBigWorldMap(MainCanvas canvas)
    {
        String sbuf=canvas.readText("/option/bigWorldMap.txt");
        
        // As in loadMonsters, the @count value sizes the array and the loop expects that many
        // records.
        int p=sbuf.indexOf("@count=",0);
        p=sbuf.indexOf("=",p);
        int p1=sbuf.indexOf("\r\n",p);
        String sub=sbuf.substring(p+1,p1);
        MiniMap.areas=new MapPoint[Integer.parseInt(sub)];
        for(int i=0;i<MiniMap.areas.length;++i)
        {                 
              // p1 is the end of the previous record's @dir line, or of the @count line the first
              // time, so records are consumed strictly in sequence.
              p=sbuf.indexOf("@world|",p1);
              p=sbuf.indexOf("@id=",p);
              p=sbuf.indexOf("=",p);
              int p2=sbuf.indexOf("|",p);
              sub=sbuf.substring(p+1,p2);
              int mid=Integer.parseInt(sub);

              p=sbuf.indexOf("@x=",p);
              p=sbuf.indexOf("=",p);
              p2=sbuf.indexOf("|",p);
              sub=sbuf.substring(p+1,p2);
              int x=Integer.parseInt(sub);

              p=sbuf.indexOf("@y=",p);
              p=sbuf.indexOf("=",p);
              p2=sbuf.indexOf("|",p);
              sub=sbuf.substring(p+1,p2);
              int y=Integer.parseInt(sub);

              p=sbuf.indexOf("@name=",p);
              p=sbuf.indexOf("=",p);
              p2=sbuf.indexOf("|",p);
              sub=sbuf.substring(p+1,p2);
              String name=sub;

              // @sID becomes the target sceneId, and @dx and @dy the entry position stored with
              // it.
              p=sbuf.indexOf("@sID=",p);
              p=sbuf.indexOf("=",p);
              p2=sbuf.indexOf("|",p);
              sub=sbuf.substring(p+1,p2);
              int toID=Integer.parseInt(sub);

              p=sbuf.indexOf("@dx=",p);
              p=sbuf.indexOf("=",p);
              p2=sbuf.indexOf("|",p);
              sub=sbuf.substring(p+1,p2);
              int dx=Integer.parseInt(sub);

              p=sbuf.indexOf("@dy=",p);
              p=sbuf.indexOf("=",p);
              p2=sbuf.indexOf("|",p);
              sub=sbuf.substring(p+1,p2);
              int dy=Integer.parseInt(sub);

              // @dir is the record's last field and runs to the line end. Updating p1 here is what
              // moves the next @world| search forward.
              p=sbuf.indexOf("@dir=",p);
              p=sbuf.indexOf("=",p);
              p1=sbuf.indexOf("\r\n",p);
              sub=sbuf.substring(p+1,p1);
              // "up" gives 0, "left" -1, "right" 1, "down" 2. Any other text, including a value
              // with trailing spaces, keeps the default 0, the same as "up".
              int direction_ = 0;
              if(sub.equals("up")){
                 direction_=0;         
              }else
              if(sub.equals("left")){
                 direction_=-1;   
               
              }
                else if(sub.equals("right")){
                  direction_=1;
              
              }
                else if(sub.equals("down")){
                  direction_=2;

             }
   
            
              MiniMap.areas[i]=new MapPoint();
              MiniMap.areas[i].label =name;
              MiniMap.areas[i].x =x;
              MiniMap.areas[i].y =y;
              MiniMap.areas[i].sceneId =toID;
              MiniMap.areas[i].entryX =dx;
              MiniMap.areas[i].entryY =dy;
              MiniMap.areas[i].facing =direction_;

        }
       
    
    }


    static void loadMonsterImages(MainCanvas canvas)
    {
        String sbuf=canvas.readText("/option/monsterimg.txt");
            int p=sbuf.indexOf("@count",0);
            p=sbuf.indexOf("=", p);
            int p1=sbuf.indexOf("\r\n",p);
            String sub=sbuf.substring(p+1,p1);
            DataTable.entries=new MonsterImage[Integer.parseInt(sub)];
            int sp_count=DataTable.entries.length;
            for(int i=0;i<sp_count;++i)
            {

               // Resumes from p, which is the '=' of the @count line for the first record and of
               // the previous @src field after that.
               p=sbuf.indexOf("@monsterimg",p);
                p=sbuf.indexOf("@id=",p);
                p=sbuf.indexOf("=",p);
                p1=sbuf.indexOf("|",p);
                sub=sbuf.substring(p+1,p1);
                int id_=Integer.parseInt(sub);


                // @src must follow a '|' directly and runs to the line end. The stored path may
                // therefore contain '|' but not a line break, and it must be the last field.
                p=sbuf.indexOf("|@src=",p);
                p=sbuf.indexOf("=", p);
                p1=sbuf.indexOf("\r\n",p);
                sub=sbuf.substring(p+1,p1);
                String Surl=sub;

                MonsterImage monsterimgXX=new MonsterImage();
                monsterimgXX.id=id_;
                monsterimgXX.path=Surl;                            

                DataTable.entries[i]=monsterimgXX;
            }

    
    }

    static void loadMapValues(MainCanvas canvas)
    {
        
        String sbuf=canvas.readText("/option/mapValue.txt");
          
            int p=sbuf.indexOf("@count",0);
            p=sbuf.indexOf("=", p);
            int p1=sbuf.indexOf("\r\n",p);
            String sub=sbuf.substring(p+1,p1);
            int map_count=Integer.parseInt(sub);
     
            TileMap.imageNames=new String[map_count];
            TileMap.tileIndexes =new byte[map_count][];
            for(int i=0;i<map_count;++i)
            {
                // Each map's fields sit on separate lines: @mapName, @mapTileCount and @detail, in
                // that order, each running to its line end.
                p=sbuf.indexOf("@mapName=",p1);
                p=sbuf.indexOf("=",p);
                p1=sbuf.indexOf("\r\n",p);
                sub=sbuf.substring(p+1,p1);
                String mapName=sub;

                TileMap.imageNames[i]=mapName;
                p=sbuf.indexOf("@mapTileCount=",p);
                p=sbuf.indexOf("=",p);
                p1=sbuf.indexOf("\r\n",p);
                sub=sbuf.substring(p+1,p1);
                int tile_count=Integer.parseInt(sub);

                // The tile count sizes the row. @detail must have at least that many entries;
                // extra entries are ignored.
                TileMap.tileIndexes[i]=new byte[tile_count];

                p=sbuf.indexOf("@detail=",p);
                p=sbuf.indexOf("=",p);
                p1=sbuf.indexOf("\r\n",p);
                sub=sbuf.substring(p+1,p1);
                int pp=0;
                // Each @detail entry is "key:value" and only the part after ':' is kept, so "3:17"
                // stores 17. An entry with no ':' gives p2 = -1, and the whole entry is parsed.
                for(int j=0;j<tile_count;++j)
                {
                    int pe=sub.indexOf(",",pp);
                    if(pe==-1)
                       pe=sub.length();
                    String sub2=sub.substring(pp,pe);
                    pp=pe+1;

                    // the tile value follows the ':'
                    int p2=sub2.indexOf(":",0);
                    String sub3=sub2.substring(p2+1,sub2.length());
                    int tileV=Integer.parseInt(sub3);

                    // The byte cast keeps only the low eight bits, so values above 127 come out
                    // negative; 200 is stored as -56.
                    TileMap.tileIndexes[i][j]=(byte)tileV;
                }


            }


    }

    static void loadHints(MainCanvas canvas)//读取提示文本
    {
        // Each @hinttxt value runs to its line end and becomes one tipTexts entry in text order.
        // The array length comes from @count, not from how many hints are present.
        String sbuf=canvas.readText("/option/hinttxt.txt");
                 
            int p=sbuf.indexOf("@count=",0);
            p=sbuf.indexOf("=",p);
            int p1=sbuf.indexOf("\r\n",p);
            String sub=sbuf.substring(p+1,p1);
            int map_count=Integer.parseInt(sub);

            GameScreen.tipTexts=new String[map_count];
            for(int i=0;i<map_count;++i)
            {
                
                // Searching from p, the previous hint's '=', moves forward one @hinttxt per pass.
                p=sbuf.indexOf("@hinttxt=",p);
                p=sbuf.indexOf("=",p);
                p1=sbuf.indexOf("\r\n",p);
                sub=sbuf.substring(p+1,p1);
                String mapName=sub;
                
                GameScreen.tipTexts[i]=mapName;
                
            }

           
    }

    static void loadExitUrls(MainCanvas canvas)//读取退出链接信息
    {
        // Read from the resource root, not from /option like the other tables. It fills three
        // parallel MainMenuScreen arrays, and index i in exitImages, exitUrls and exitIntros
        // describes the same link.
        String sbuf=canvas.readText("/exiturl.txt");

            int p=sbuf.indexOf("@count",0);
            p=sbuf.indexOf("=",p);
            int p1=sbuf.indexOf("\r\n",p);
            String sub=sbuf.substring(p+1,p1);
            int path_count=Integer.parseInt(sub);
            MainMenuScreen.exitImages=new String[path_count];
            MainMenuScreen.exitUrls=new String[path_count];
            MainMenuScreen.exitIntros=new String[path_count];

            for(int i=0;i<path_count;++i)
            {

                // @img, @url and @intro each run to their line end, so each ends a line, and they
                // must come in this order for every link.
                p=sbuf.indexOf("@img=",p1);
                p=sbuf.indexOf("=",p);
                p1=sbuf.indexOf("\r\n",p);
                sub=sbuf.substring(p+1,p1);
                String EU_name=sub;

                p=sbuf.indexOf("@url=",p);
                p=sbuf.indexOf("=",p);
                p1=sbuf.indexOf("\r\n",p);
                sub=sbuf.substring(p+1,p1);
                String EV_url=sub;

                p=sbuf.indexOf("@intro=",p);
                p=sbuf.indexOf("=",p);
                p1=sbuf.indexOf("\r\n",p);
                sub=sbuf.substring(p+1,p1);
                String EW_intro=sub;


                MainMenuScreen.exitImages[i]=EU_name;
                MainMenuScreen.exitUrls[i]=EV_url;
                MainMenuScreen.exitIntros[i]=EW_intro;

              }
            
           
    }

    static void loadMagicList(MainCanvas canvas)//读取技能相关信息
    {
        // Replaces SkillLookup.skillTable with one SkillDef per @magic record, in text order.
        String sbuf=canvas.readText("/option/magic.txt");
       
            int p=sbuf.indexOf("@count=",0);        
            p=sbuf.indexOf("=", p); 
            int p1=sbuf.indexOf("\r\n",p);
            String sub=sbuf.substring(p+1,p1);
            SkillLookup.skillTable=new SkillDef[Integer.parseInt(sub)];
            int sp_count=SkillLookup.skillTable.length;
            for(int i=0;i<sp_count;++i)
            {
                p=sbuf.indexOf("@magic",p);
                // Most tags here are searched with a leading '|', so each must directly follow the
                // previous field's separator. A tag placed at the start of a line would be missed.
                p=sbuf.indexOf("|@id=",p);
                p=sbuf.indexOf("=", p);
                int p2=sbuf.indexOf("|",p);
                sub=sbuf.substring(p+1,p2);
                int ID_XX=Integer.parseInt(sub);

                p=sbuf.indexOf("|@atID=",p2);
                p=sbuf.indexOf("=",p);
                p2=sbuf.indexOf("|",p);
                sub=sbuf.substring(p+1,p2);
                int atID=Integer.parseInt(sub);

                p=sbuf.indexOf("|@useType=",p2);
                p=sbuf.indexOf("=",p);
                p2=sbuf.indexOf("|",p);
                sub=sbuf.substring(p+1,p2);
                int useType=Integer.parseInt(sub);

                p=sbuf.indexOf("|@mApp=",p2);
                p=sbuf.indexOf("=",p);
                p2=sbuf.indexOf("|",p);
                sub=sbuf.substring(p+1,p2);
                int mAppID=Integer.parseInt(sub);

                p=sbuf.indexOf("|@levupadd=",p2);
                p=sbuf.indexOf("=",p);
                p2=sbuf.indexOf("|",p);
                sub=sbuf.substring(p+1,p2);
                int levupadd=Integer.parseInt(sub);
            

                p=sbuf.indexOf("|@levuse=",p2);
                p=sbuf.indexOf("=",p);
                p2=sbuf.indexOf("|",p);
                sub=sbuf.substring(p+1,p2);
                int levuse=Integer.parseInt(sub);

                p=sbuf.indexOf("|@aniID=",p2);
                p=sbuf.indexOf("=",p);
                p2=sbuf.indexOf("|",p);
                sub=sbuf.substring(p+1,p2);
                int magicAniID=Integer.parseInt(sub);

                p=sbuf.indexOf("|@imageID=",p2);
                p=sbuf.indexOf("=",p);
                p2=sbuf.indexOf("|",p);
                sub=sbuf.substring(p+1,p2);
                int skillImageID=Integer.parseInt(sub);
      
                // @attack is matched by prefix without a leading '|' and is searched from p, the
                // '=' of @imageID, rather than from p2.
                p=sbuf.indexOf("@attack",p);
                p=sbuf.indexOf("=",p);
                p2=sbuf.indexOf("|",p);
                sub=sbuf.substring(p+1,p2);
                int GF_attack=Integer.parseInt(sub);

                p=sbuf.indexOf("|@value=",p2);
                p=sbuf.indexOf("=",p);
                p2=sbuf.indexOf("|",p);
                String sub2=sbuf.substring(p+1,p2);
                int value_Y=0;String temp;
                int value_w1=0;String temp_w1;
                int value_w2=0;String temp_w2;
                // @value holds one to three '&'-separated integers Y&W1&W2. "40" gives 40, 0, 10;
                // "40&5" gives 40, 5, 10; "40&5&3" gives 40, 5, 3. W2 is 10 whenever it is absent,
                // and W1 is 0 only when Y stands alone.
                int p11=sub2.indexOf("&");
                if(p11!=-1){

                   temp=sub2.substring(0,p11);//"a&w&w2"
                   value_Y=Integer.parseInt(temp);
                   temp_w1=sub2.substring(p11+1,sub2.length());
                   int p12=sub2.indexOf("&",p11+1);
                   if(p12==-1){
                     value_w1=Integer.parseInt(temp_w1);
                     value_w2=10;
                   }else {
                      temp=sub2.substring(p11+1,p12);   //"w"&"w"
                      value_w1=Integer.parseInt(temp);
                      temp_w2=sub2.substring(p12+1,sub2.length());
                      value_w2=Integer.parseInt(temp_w2);
                   }
                }else{
                   value_Y=Integer.parseInt(sub2);
                   value_w1=0;
                   value_w2=10;
                 }
               
                p=sbuf.indexOf("|@name=",p2);
                p=sbuf.indexOf("=",p);
                p2=sbuf.indexOf("|",p);
                sub=sbuf.substring(p+1,p2);
                String Atm_name=sub;

                // @script is kept as raw text in SkillDef.script; no number is parsed from it.
                p=sbuf.indexOf("|@script=",p2);
                p=sbuf.indexOf("=",p);
                p2=sbuf.indexOf("|",p);
                sub=sbuf.substring(p+1,p2);
                String javaindex=sub;

                p=sbuf.indexOf("|@magicCost",p2);
                p=sbuf.indexOf("=",p);
                p2=sbuf.indexOf("|",p);
                sub=sbuf.substring(p+1,p2);
                int Atm_magicCost=Integer.parseInt(sub);

                // @intro is the last field and runs to the line end. The next record is then found
                // by searching for @magic from p.
                p=sbuf.indexOf("|@intro=",p2);
                p=sbuf.indexOf("=",p);
                p1=sbuf.indexOf("\r\n",p);
                sub=sbuf.substring(p+1,p1);
                String AIni_intro=sub;

                // Slot i follows the record's position in the text, so lookups by skill id need
                // the id stored here.
                SkillDef magicX=new SkillDef();
                magicX.id=ID_XX;
                magicX.attack=GF_attack;
                magicX.script=javaindex;
                magicX.aniId=magicAniID;
                magicX.imageId=skillImageID;
                magicX.magicCost=Atm_magicCost;
                magicX.useType=useType;

                magicX.valueY=value_Y;
                magicX.valueW1=value_w1;
                magicX.valueW2=value_w2;
                magicX.mApp=mAppID;
                magicX.levupadd=levupadd;
                magicX.levuse=levuse;

                magicX.name=Atm_name;
                magicX.intro=AIni_intro;
                SkillLookup.skillTable[i]=magicX;

            }

    }

    static void loadMedicine(MainCanvas canvas)//读取药品列表
    {
        // Replaces MedicineTable.items with one Medicine per @medicine record. Each Medicine gets
        // the id, the name, and the @xiuweiCost number as value.
        String sbuf=canvas.readText("/option/medicine.txt");
            int p=sbuf.indexOf("@count",0);
            p=sbuf.indexOf("=", p);
            int p1=sbuf.indexOf("\r\n",p);
            String sub=sbuf.substring(p+1,p1);
            int medicines_count=Integer.parseInt(sub);
            MedicineTable.items=new Medicine[medicines_count];
            for(int i=0;i<medicines_count;++i)
            {

                // Field order within a record is id, role, gotoExp, name, xiuweiCost and intro.
                // Each tag after @medicine must follow a '|'.
                p=sbuf.indexOf("@medicine",p);
                p=sbuf.indexOf("|@id=",p);
                p=sbuf.indexOf("=", p);
                int p2=sbuf.indexOf("|",p);
                sub=sbuf.substring(p+1,p2);
                int id=Integer.parseInt(sub);

                p=sbuf.indexOf("|@role=",p2);
                p=sbuf.indexOf("=",p);
                p2=sbuf.indexOf("|",p);
                sub=sbuf.substring(p+1,p2);
                int useRole=Integer.parseInt(sub);

                p=sbuf.indexOf("|@gotoExp=",p2);
                p=sbuf.indexOf("=",p);
                p2=sbuf.indexOf("|",p);
                sub=sbuf.substring(p+1,p2);
                int Expm=Integer.parseInt(sub);


                p=sbuf.indexOf("|@name=",p2);
                p=sbuf.indexOf("=",p);
                p2=sbuf.indexOf("|",p);
                sub=sbuf.substring(p+1,p2);
                String name=sub;

                p=sbuf.indexOf("|@xiuweiCost=",p2);
                p=sbuf.indexOf("=",p);
                p2=sbuf.indexOf("|",p);
                sub=sbuf.substring(p+1,p2);
                int consume_xiuwei=Integer.parseInt(sub);


                // @intro closes the record at its line end. The next @medicine search resumes from
                // p, the '=' of this intro.
                p=sbuf.indexOf("|@intro=",p2);
                p=sbuf.indexOf("=",p);
                p1=sbuf.indexOf("\r\n",p);
                sub=sbuf.substring(p+1,p1);
                String introduction=sub;
             

                Medicine medicinesxx=new Medicine();
                medicinesxx.id=id;
                medicinesxx.name=name;
                medicinesxx.value=consume_xiuwei;

                MedicineTable.items[i]=medicinesxx;


            }

    }

    static void loadAchievements(MainCanvas canvas)//读取成就列表
    {
         // Replaces AchievementTable.entries. Records have no leading record tag; each one begins
         // at its @id= field, found by searching from the previous record's @intro '='.
         String sbuf=canvas.readText("/option/chengjiu.txt");
            int p=sbuf.indexOf("@count",0);
            p=sbuf.indexOf("=", p);
            int p1=sbuf.indexOf("\r\n",p);
            String sub=sbuf.substring(p+1,p1);
            int medicines_count=Integer.parseInt(sub);
            AchievementTable.entries=new Achievement[medicines_count];
            for(int i=0;i<medicines_count;++i)
            {
                p=sbuf.indexOf("@id=",p);
                p=sbuf.indexOf("=", p);
                int p2=sbuf.indexOf("|",p);
                sub=sbuf.substring(p+1,p2);
                int chengjiuid=Integer.parseInt(sub);

                p=sbuf.indexOf("|@needmoney=",p2);
                p=sbuf.indexOf("=",p);
                p2=sbuf.indexOf("|",p);
                sub=sbuf.substring(p+1,p2);
                int needmoney=Integer.parseInt(sub);

                p=sbuf.indexOf("|@needlev=",p2);
                p=sbuf.indexOf("=",p);
                p2=sbuf.indexOf("|",p);
                sub=sbuf.substring(p+1,p2);
                int needlev=Integer.parseInt(sub);

                p=sbuf.indexOf("|@needguai=",p2);
                p=sbuf.indexOf("=",p);
                p2=sbuf.indexOf("|",p);
                sub=sbuf.substring(p+1,p2);
                int needguai=Integer.parseInt(sub);

                p=sbuf.indexOf("|@needimg=",p2);
                p=sbuf.indexOf("=",p);
                p2=sbuf.indexOf("|",p);
                sub=sbuf.substring(p+1,p2);
                int needimg=Integer.parseInt(sub);

                p=sbuf.indexOf("|@needbox=",p2);
                p=sbuf.indexOf("=",p);
                p2=sbuf.indexOf("|",p);
                sub=sbuf.substring(p+1,p2);
                int needbox=Integer.parseInt(sub);

                // p3 marks the end of @imgid, while p2 still marks the end of @needbox. The
                // @additem search from p2 still lands after @imgid because @additem comes later in
                // the record.
                p=sbuf.indexOf("|@imgid=",p2);
                p=sbuf.indexOf("=",p);
                int p3=sbuf.indexOf("|",p);
                sub=sbuf.substring(p+1,p3);
                int imgID=Integer.parseInt(sub);

                p=sbuf.indexOf("|@additem=",p2);
                p=sbuf.indexOf("=",p);
                p3=sbuf.indexOf("|",p);
                sub=sbuf.substring(p+1,p3);//55&1,76&5,
                // Only one trailing comma is removed. A second one would leave an empty last
                // entry.
                if(sub.endsWith(","))
                    sub=sub.substring(0,sub.length()-1);
                // count is the number of commas, so there are count+1 entries; "55&1,76&5" gives
                // count 1 and two rows.
                int count=0;
                int pp=sub.indexOf(",");
                String  temp0=sub;
                while(pp!=-1){
                       count++;
                       temp0 = temp0.substring(pp+1);
                       pp = temp0.indexOf(",");

                }
                int temp_id1=0;
                int idAndUseAndNonUse[][]=new int[count+1][2];

                // Each pass parses the first entry of sub, then cuts sub after its first comma.
                // For "55&1,76&5": pass 0 finds '&' at 2, id 55, and another '&' further on, so
                // the amount is the text up to the comma, 1; sub becomes "76&5". Pass 1 finds no
                // second '&', so the amount runs to the end, 5. The last entry must contain '&';
                // an empty value or a final entry without it makes substring throw.
                for(int zz=0;zz<=count;zz++){
                         int temp_id=0;
                         int temp_id2=0;
                         int p03=sub.indexOf("&");
                         if(p03!=-1){
                           temp_id1=Integer.parseInt(sub.substring(0,p03));
                           pp = sub.indexOf("&",p03+1);
                           if(pp==-1){
                              temp_id2=Integer.parseInt(sub.substring(p03+1,sub.length()));
                           }else{
                              int pp_=sub.indexOf(",");
                              temp_id2=Integer.parseInt(sub.substring(p03+1,pp_));
                           }
                           temp_id=temp_id1;

                         }else{
                           temp_id=Integer.parseInt(sub.substring(0,sub.indexOf(",")));
                         }

                         int mAI[]=new int[2];
                         mAI[0]=temp_id;
                         mAI[1]=temp_id2;
                         idAndUseAndNonUse[zz]=mAI;

                         sub =sub.substring(sub.indexOf(",")+1);

                }

                
                // Searched from p3, the '|' closing @additem, with @name and @intro following in
                // that order.
                p=sbuf.indexOf("|@addmoney=",p3);
                p=sbuf.indexOf("=",p);
                p1=sbuf.indexOf("|",p);
                sub=sbuf.substring(p+1,p1);
                int addmoney=Integer.parseInt(sub);

                p=sbuf.indexOf("|@name=",p1);
                p=sbuf.indexOf("=",p);
                p1=sbuf.indexOf("|",p);
                sub=sbuf.substring(p+1,p1);
                String chengjiuname=sub;

                p=sbuf.indexOf("|@intro=",p1);
                p=sbuf.indexOf("=",p);
                p1=sbuf.indexOf("\r\n",p);
                sub=sbuf.substring(p+1,p1);
                String introduction=sub;

                Achievement medicinesxx=new Achievement();
                medicinesxx.id=chengjiuid;
                medicinesxx.name=chengjiuname;
                medicinesxx.desc=introduction;

                // The requirement numbers go into generically named fields: needbox to level,
                // needimg to height, needguai to width, needlev to y and needmoney to x. Readers
                // of Achievement must use this mapping.
                medicinesxx.level=needbox;
                medicinesxx.height=needimg;
                medicinesxx.width=needguai;
                medicinesxx.y=needlev;
                medicinesxx.x=needmoney;
                // The whole reward table is added as a single element of children, not as one
                // element per row.
                medicinesxx.children.addElement(idAndUseAndNonUse);

                AchievementTable.entries[i]=medicinesxx;

             }

    }

    final void loadConfig()//读取配置文件
    {
        
        // Uses the instance's canvas, so the constructor must have been given one before this is
        // called.
        String sbuf=canvas.readText("tt");
       
        int p=sbuf.indexOf("@gamename=",0);//游戏名称
        p=sbuf.indexOf("=", p);
        int p1=sbuf.indexOf("\r\n",p);
        String sub=sbuf.substring(p+1,p1);
        MainCanvas.configSuffix =sub;  

        p=sbuf.indexOf("@s=",p1);//游戏里各相关文本      
        p=sbuf.indexOf("=", p);
        p1=sbuf.indexOf("\r\n",p);
        sub=sbuf.substring(p+1,p1);
        // @s is split on "&&": "a&&b&&c" gives three strings, text with no "&&" gives one, and an
        // empty value still gives one empty string.
        int pp=0,ppp=0;
        Vector b=new Vector();
        ppp=sub.indexOf("&&",pp);
        while(ppp!=-1)
        {
            String sub2=sub.substring(pp,ppp);
            ppp=ppp+2;
            pp=ppp;
            b.addElement(sub2);
            ppp=sub.indexOf("&&",ppp);
        }
        // Always true after the loop. It keeps the text after the last "&&", or the whole value
        // when there is none.
        if(ppp==-1)
        {
             String sub2=sub.substring(pp,sub.length());
             b.addElement(sub2);
        }
        String[] ss =new String[b.size()];
        for(int i=0;i<ss.length;++i)
        {
             ss[i]=(String)b.elementAt(i);
        }
        b.removeAllElements();


        // Searched from the start of the text, so @c may sit anywhere relative to @s. It is split
        // on "&&" exactly like @s.
        p=sbuf.indexOf("@c=",0);//游戏里各相关文本      
        p=sbuf.indexOf("=", p);
        p1=sbuf.indexOf("\r\n",p);
        sub=sbuf.substring(p+1,p1);
        pp=0;ppp=0;
        Vector b1=new Vector();
        ppp=sub.indexOf("&&",pp);
        while(ppp!=-1)
        {
            String sub2=sub.substring(pp,ppp);
            ppp=ppp+2;
            pp=ppp;
            b1.addElement(sub2);
            ppp=sub.indexOf("&&",ppp);
        }
        if(ppp==-1)
        {
             String sub2=sub.substring(pp,sub.length());
             b1.addElement(sub2);
        }

        String[] ss1 =new String[b1.size()];
        for(int i=0;i<ss1.length;++i)
        {
             ss1[i]=(String)b1.elementAt(i);
        }
        b1.removeAllElements();

        new ShopMenu().textLines=ss;
        new ShopMenu().codeLines=ss1;

        // @pp, @logo and @needmore are also searched from the start, so their order in the text
        // does not matter.
        p=sbuf.indexOf("@pp=",0);
        p=sbuf.indexOf("=", p);
        p1=sbuf.indexOf("\r\n",p);
        sub=sbuf.substring(p+1,p1);
        String displayText=sub;

        
        p=sbuf.indexOf("@logo=",0);
        p=sbuf.indexOf("=", p);
        p1=sbuf.indexOf("\r\n",p);
        sub=sbuf.substring(p+1,p1);
        String logoUrl_=sub;

        p=sbuf.indexOf("@needmore=",0);
        p=sbuf.indexOf("=", p);
        p1=sbuf.indexOf("\r\n",p);
        sub=sbuf.substring(p+1,p1);
        String needMore=sub;

       // Only the exact text "1" sets extraFlag. Anything else, such as " 1" or "true", clears it.
       if(needMore!=null && needMore.equals("1"))
       {
          MainCanvas.extraFlag=true;
         
       }else
       {
           MainCanvas.extraFlag=false;

       }

       // @url is read only when the flag is set, so extraText is not assigned otherwise.
       if( MainCanvas.extraFlag)
                {
                    p=sbuf.indexOf("@url=",0);
                    p=sbuf.indexOf("=", p);
                    p1=sbuf.indexOf("\r\n",p);
                    sub=sbuf.substring(p+1,p1);
                    MainCanvas.extraText=sub;
                }


        Vector logos_urls_v=new Vector();

        
        new ShopMenu().message=displayText;
        // @about is searched from p, not from 0. p is the '=' of @url when extraFlag is set,
        // otherwise of @needmore, so @about must come after whichever of those was read last.
        p=sbuf.indexOf("@about=",p);
        p=sbuf.indexOf("=", p);
        p1=sbuf.indexOf("\r\n",p);
        sub=sbuf.substring(p+1,p1);
        MainCanvas.message =sub;

        // An empty @logo value skips the split. logos then becomes a zero-length array rather than
        // null; otherwise the value is split on "&&" as above.
        if(logoUrl_!=null &&!logoUrl_.equals(""))
        {
           pp=0;ppp=0;
           ppp=logoUrl_.indexOf("&&",pp);
           while(ppp!=-1)
           {
              String sub2=logoUrl_.substring(pp,ppp);
              ppp=ppp+2;
              pp=ppp;
              logos_urls_v.addElement(sub2);
              ppp=logoUrl_.indexOf("&&",ppp);
           }
           if(ppp==-1)
           {
              String sub2=logoUrl_.substring(pp,logoUrl_.length());
              logos_urls_v.addElement(sub2);
           }
        }

        // The array is sized from the vector, so copyInto fills it exactly with the logo strings
        // in text order.
        canvas.logos=new String[logos_urls_v.size()];
        logos_urls_v.copyInto(canvas.logos);
        logos_urls_v.removeAllElements();
      
     
    }

}
