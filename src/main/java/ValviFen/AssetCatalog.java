/*
 * Holds the static asset tables for the game: mesh and model id lists, five-byte layout rows, and
 * the loaded ship and item tables. It also loads every texture and mesh through AssetLoader and
 * builds ship model containers. GameDataLoader.loadShipParts returns flat int arrays of ten-int
 * part records: a model id, then position x,y,z, rotation x,y,z and scale x,y,z. buildModelList
 * reads those records front to back into a ContainerNode, and applyLayout later rewrites the
 * children's transforms from them. shipTable and itemTable are shared static state. loadTables or
 * loadShipTable must run before pickType, and unload clears the tables again.
 */
package ValviFen;

public final class AssetCatalog 
{        
    /**
     * Prefix joined to each mesh file name in loadMeshes. The field is not final, so a new value
     * would only affect loads made after the change.
     */
    private static String meshDir = "/Resource/Mesh/";
    /**
     * Prefix joined to each texture file name in loadMeshes, where it is used for the three
     * texture slots.
     */
    private static String textureDir = "/Resource/textures/";
    
    
    // ===================================================
    // Tables filled by loadShipTable() / loadTables()
    // ===================================================
    
    private static ItemInstance[] shipTable = null;
    /**
     * Only loadTables fills this table; loadShipTable replaces shipTable alone and leaves whatever
     * item table was already loaded.
     */
    private static ItemStack[] itemTable = null;
    
    /**
     * Each inner array holds one id: 14025, 14027 and 14029. loadMeshes loads exactly these ids,
     * from the b1s1_, b2s1_ and b3s1_ files.
     */
    public static final short[][] bigModelIds = 
        {{14025},{14027},{14029}};
    
    /**
     * Eight entries. 14223 sits at indexes 0, 3 and 5, so those three indexes all resolve to the
     * same mesh, and 14226 at index 2 resolves to the fig_nivelian file.
     */
    public static final short[] figureModelIds = 
    {14223, 14225, 14226, 14223, 14227, 14223, 14228, 14229};
    
    /**
     * Three rows of consecutive ids, with 7, 6 and 5 entries, covering 14007–14024. Row r, column
     * c matches the mesh loadMeshes loads from the file h(r+1)s(c+1)_; for example, [1][2] is
     * 14016, h2s3_.
     */
    public static final short[][] hullSectionIds = 
        {{14007,14008,14009,14010,14011,14012,14013},
        {14014,14015,14016,14017,14018,14019},
        {14020,14021,14022,14023,14024}};
    
    // Weapon and shot model ids; -1 marks entries without a model.
    public static final short[] weaponModelIds = 
    {
    6754, 6755, 6756, 6760, 6761, 6762, 6763, 6764, 6765,
    -1, -1, -1, 6788, 6789, 6790, 6791, 6792, 6793, 6794,
    6795, 6796, 6797, 6798, 6799, 6800, 6801, 6802, 6803, 6781, 6781,
    6781, 6791, 6789, 6788, 6790, 6792, 6797, 6794, 6791, 6796, 6788,
    -1, -1, -1, -1, -1, -1, 6784, 6785, 6786    
    };
    
    
    // =========================================================================
    // Layout rows
    // =========================================================================
    
    public static final byte[] layoutRow0 = 
    {0,7,7,7,7};    
    
    /**
     * Every layout row holds five bytes. These private rows can only be reached from outside
     * through layoutRows, whose elements are these same array objects, so writing layoutRows[1][0]
     * changes this row.
     */
    private static byte[] layoutRow1 = 
    {0,2,2,2,2};
    private static byte[] layoutRow2 = 
    {2,1,1,1,1};
    private static byte[] layoutRow3 = 
    {0,3,3,3,3};
    private static byte[] layoutRow4 = 
    {4,0,0,0,0};
    private static byte[] layoutRow5 = 
    {0,4,4,4,4};
    private static byte[] layoutRow6 = 
    {10,0,0,0,0};
    private static byte[] layoutRow7 = 
    {1,0,0,0,0};
    private static byte[] layoutRow8 = 
    {0,3,2,3,1};
    private static byte[] layoutRow9 = 
    {0,1,2,3,4};
    private static byte[] layoutRow10 = 
    {0,2,3,3,5};
    private static byte[] layoutRow11 = 
    {0,3,4,3,6};
    private static byte[] layoutRow12 = 
    {0,6,0,5,1};
    private static byte[] layoutRow13 = 
    {10,1,2,3,4};
    private static byte[] layoutRow14 = 
    {2,1,2,1,2};
    private static byte[] layoutRow15 = 
    {11,1,0,0,0};
    /**
     * Holds the same values as layoutRow15 but is a separate array, so a write through
     * layoutRows[16] leaves layoutRows[15] unchanged. It is also reachable directly because it is
     * public.
     */
    public static final byte[] layoutRow16 = 
    {11,1,0,0,0};
    private static byte[] layoutRow17 = 
    {11,0,0,0,0};
    private static byte[] layoutRow18 = 
    {0,2,4,4,4};
    private static byte[] layoutRow19 = 
    {9,0,0,0,0};
    private static byte[] layoutRow20 = 
    {7,0,0,0,0};
    private static byte[] layoutRow21 = 
    {2,0,0,0,0};    
    
    /**
     * Index i holds layoutRowi, for i from 0 to 21. final fixes only the outer reference; the rows
     * themselves stay writable.
     */
    public static final byte[][] layoutRows =
    {layoutRow0,
    layoutRow1,
    layoutRow2,
    layoutRow3,
    layoutRow4,
    layoutRow5,
    layoutRow6,
    layoutRow7,
    layoutRow8,
    layoutRow9,
    layoutRow10,
    layoutRow11,
    layoutRow12,
    layoutRow13,
    layoutRow14,
    layoutRow15,
    layoutRow16,
    layoutRow17,
    layoutRow18,
    layoutRow19,
    layoutRow20,
    layoutRow21};      
        
    //-------------------------------------------------------------------------
    // Data loading
    //-------------------------------------------------------------------------
    
    /**
     * Parse the ship table from raw bytes via GameDataLoader.
     */
    public static void loadShipTable(byte[] b) {
        // Each call creates a new GameDataLoader and replaces the whole ship table with the parse
        // result, keeping no part of the previous table.
        GameDataLoader dataLoader = new GameDataLoader();
        shipTable = dataLoader.parseShips(b);
    }
    
    /**
     * Load the ship and item tables via GameDataLoader.
     */
    public static void loadTables() {
        // Ships are loaded before items. After this call both tables come from the same
        // GameDataLoader instance.
        GameDataLoader dataLoader = new GameDataLoader();
        shipTable = dataLoader.loadShips();
        itemTable = dataLoader.loadItems();
    }
    
    /**
     * Get the ship table.
     *@return ItemInstance[] shipTable
     */
    public static ItemInstance[] getShipTable() {
        // Returns the stored array itself, so writes to its elements change the shared table. The
        // result is null before any load and after unload.
        return shipTable;
    }
    
    /**
     * Get the item table.
     *@return ItemStack[] itemTable
     */
    public static ItemStack[] getItemTable() {
        // Returns the shared array itself. It is null until loadTables has run, and again after
        // unload.
        return itemTable;
    }
    
    /**
     * Look up a string by its resource ID (offset by 569).
     *@param id the string resource ID
     *@return the string value
     */
    public static String lookupName(int id) {
        // Adds 569 to the id before the lookup, so id 0 reads entry 569 and id 3 reads entry 572
        // of Game.texts.
        return Game.texts.get(id + 569);
    }
    
    /**
     * Map a ship's shipClass to equipment type pair.
     *@param type the shipClass
     *@return int[]{primaryType, secondaryType}
     */
    public static int[] typePair(int type) {
        // Both values of the pair are always equal. 2 gives {2,2}, 3 gives {3,3} and 8 gives
        // {0,0}. Every other value, including negatives, reaches default and gives {1,1}. Each
        // call returns a new array, which buildModelList passes to setMaterials.
        switch (type) {
            default:
                return new int[]{1,1};
            case 2:
                return new int[]{2,2};
            case 3:
                return new int[]{3,3};
            case 8:
                return new int[]{0, 0};
        }
    } 
    
    
    //-------------------------------------------------------------------------
    // Random name generator — picks random first+last name, returns "First Last"
    //-------------------------------------------------------------------------
    public static String generateName(int i, boolean flag)
    {        
        // The two loadNames calls differ only in the last argument: true fetches the first-name
        // list and false fetches the last-name list.
        GameDataLoader dataLoader = new GameDataLoader();
        String[] firstNames = dataLoader.loadNames(i, flag, true);
        String[] lastNames = dataLoader.loadNames(i, flag, false);
        String name = "";
        String lastName = "";
        // A null list yields an empty part, but the joining space stays, so a null first-name list
        // with last name "B" returns " B". A non-null but empty list makes nextInt(0) throw
        // IllegalArgumentException.
        if (firstNames == null)
        {
            name = "";
        } else {
            name = firstNames[Game.random.nextInt(firstNames.length)];
        }
        if (lastNames == null)
        {
            lastName = "";
        } else {
            lastName = lastNames[Game.random.nextInt(lastNames.length)];
        }
        return name + " " + lastName;
    }
    
    /**
     * Builds a new GameDataLoader on each call and picks a station index from 0 to 99 inclusive.
     * It returns that station's name, so the result depends on getStation accepting every index in
     * that range.
     */
    public static String randomWord()
    {        
        GameDataLoader dataLoader = new GameDataLoader();
        return dataLoader.getStation(Game.random.nextInt(100)).getName();
    }
    
    public static int pickType(int typeFilter)
    {
        // Filters 9 and 1 return fixed indexes, 8 and 9, without reading shipTable, so only these
        // two work before the tables are loaded. Every other filter value leads to the same random
        // draw.
        if (typeFilter == 9)
            return 8;
        if (typeFilter == 1)
            return 9;
        // From here on, shipTable must be loaded or a NullPointerException follows. A length of 0
        // makes nextInt throw. A length of 1 can only draw 0, which is rejected, so the loop never
        // ends.
        int i = shipTable.length;
        int j;
        while (true)
        {
            j = Game.random.nextInt(i);
            // The draw repeats until the index is not 0, 8, 9, 10, 13, 14 or 15. With 20 ships, 13
            // of the 20 indexes are accepted, which takes about 1.5 draws on average.
            if (j != 0 && j != 9 && j != 8 && j != 10 && j != 13 && j != 14 && j != 15)
                break;
        }
        return j;
    }
    
    /**
     * Turns one ship's part records into a new container with one child per record, added in
     * record order. Every record uses the same material pair, taken from typePair(shipClass).
     */
    public static ContainerNode buildModelList(int shipIndex, int shipClass)
    {
        ContainerNode container = new ContainerNode();
        //Get ship models data
        GameDataLoader dataLoader = new GameDataLoader();
        int[] shipModelsData = dataLoader.loadShipParts(shipIndex);        
                
        int[] j = typePair(shipClass);
        // k moves in steps of ten to the model id of each record. If the array length is not a
        // multiple of ten, the transform branch below reads past the end on the last partial
        // record.
        for(int k = 0; k < shipModelsData.length; k += 10)
        {
            GameObject modelInstance;
            // The assignment inside the condition fetches the geometry for the record's model id.
            // Ids 13064 to 13071 include the boost meshes that loadMeshes loads with final
            // argument 1, and these receive onMessage((byte)2) instead of materials.
            if ((modelInstance = AssetLoader.getGeometry(shipModelsData[k])).getIndex() >= 13064 && modelInstance.getIndex() <= 13071)
            {
                modelInstance.onMessage((byte)2);
            } else
            {
                // The material pair is set first and then applied. For example, shipClass 2
                // applies materials (2,2), and shipClass 8 applies (0,0).
                modelInstance.setMaterials(j[0], j[1]);
                modelInstance.applyMaterials();
            }
            // Only the listed ids take their transform from the record, or every part does when
            // shipIndex is 13, 14 or 15. All other parts keep whatever transform getGeometry gave
            // them. For example, part id 13001 on ship 4 keeps its own, while the same id on ship
            // 14 is moved.
            if (modelInstance.getIndex() == 13067 || modelInstance.getIndex() == 13068 || modelInstance.getIndex() == 13070 || modelInstance.getIndex() == 13064 || modelInstance.getIndex() == 13065 || modelInstance.getIndex() == 13071 || modelInstance.getIndex() == 13061 || modelInstance.getIndex() == 13063 || modelInstance.getIndex() == 13062 || shipIndex == 14 || shipIndex == 13 || shipIndex == 15)
            {
                modelInstance.setPosition(shipModelsData[k + 1], shipModelsData[k + 2], shipModelsData[k + 3]);
                modelInstance.setRotation(shipModelsData[k + 4], shipModelsData[k + 5], shipModelsData[k + 6]);
                modelInstance.setScale(shipModelsData[k + 7], shipModelsData[k + 8], shipModelsData[k + 9]);
            }
            // Every part, whichever branch it took, gets kind 2 and is made visible before being
            // added, so the container's child order matches record order.
            modelInstance.setKind(2);
            modelInstance.setVisible(true);
            container.addChild(modelInstance);
        }
    
        return container;
    }
    
    /**
     * Rewrites the transform of each child in container, using the part records of ship i. The
     * model id at offset 0 of each record is not checked against the child.
     */
    public static void applyLayout(ContainerNode container, int i)
    {
        //Get ship models data
        GameDataLoader dataLoader = new GameDataLoader();
        int shipModelsData[] = dataLoader.loadShipParts(i);        
        
        
        // walk the children while reading the part records from the end
        i = shipModelsData.length - 10;
        for (SceneNode node = container.getFirstChild(); node != null; node = node.getNextSibling())
        {
            node.setPosition(shipModelsData[i + 1], shipModelsData[i + 2], shipModelsData[i + 3]);
            node.setRotation(shipModelsData[i + 4], shipModelsData[i + 5], shipModelsData[i + 6]);
            node.setScale(shipModelsData[i + 7], shipModelsData[i + 8], shipModelsData[i + 9]);
            
            i -= 10;
        }
    }
    
    public static void loadMeshes()
    {
        // Texture slots 0 and 1 both receive the same file, chosen by Game.materialSize. A size
        // other than 256, 512, 1024 or 2048 loads nothing into slots 0 and 1, and loading
        // continues with the specular texture.
        if(Game.materialSize == 256)
        {
            AssetLoader.loadTexture(0,textureDir + "material_256x");
            AssetLoader.loadTexture(1,textureDir + "material_256x");
        }
        if(Game.materialSize == 512)
        {
            AssetLoader.loadTexture(0,textureDir + "material_512x");
            AssetLoader.loadTexture(1,textureDir + "material_512x");
        }
        if(Game.materialSize == 1024)
        {
            AssetLoader.loadTexture(0,textureDir + "material_1024x");
            AssetLoader.loadTexture(1,textureDir + "material_1024x");
        }
        if(Game.materialSize == 2048)
        {
            AssetLoader.loadTexture(0,textureDir + "material_2048x");
            AssetLoader.loadTexture(1,textureDir + "material_2048x");
        }
        AssetLoader.loadTexture(2,textureDir + "spec");
        // The skybox is registered without a numeric id, unlike every loadMesh call that follows.
        AssetLoader.registerDefaultGeometry(meshDir + "skybox.HCm");
        AssetLoader.loadMesh(18, meshDir + "nuke.HCm", 2000, 0);
        AssetLoader.loadMesh(16, meshDir + "emp.HCm", 2000, 0);
        AssetLoader.loadMesh(17, meshDir + "box.HCm", 2000, 0);
        AssetLoader.loadMesh(15, meshDir + "jumpgate_terran.HCm", 5000, 0);
        // Vossk, Nivelian and Midorian jumpgates
        AssetLoader.loadMesh(50006, meshDir + "jumpgate_vossk.HCm", 5000, 0);
        AssetLoader.loadMesh(50007, meshDir + "jumpgate_nivelian.HCm", 5000, 0);
        AssetLoader.loadMesh(50008, meshDir + "jumpgate_midorian.HCm", 5000, 0);
        // Station parts use ids 3301 onward, but the ids do not follow file order: 3324 goes to
        // stat_top10, which is loaded after stat_top9 at 3332. Anything that looks up station
        // parts must use these exact ids.
        AssetLoader.loadMesh(3301, meshDir + "stat_arm0.HCm", 15000, 0);
        AssetLoader.loadMesh(3302, meshDir + "stat_arm1.HCm", 15000, 0);
        AssetLoader.loadMesh(3303, meshDir + "stat_bottom0.HCm", 15000, 0);
        AssetLoader.loadMesh(3304, meshDir + "stat_bottom1.HCm", 15000, 0);
        AssetLoader.loadMesh(3305, meshDir + "stat_bottom2.HCm", 15000, 0);
        AssetLoader.loadMesh(3306, meshDir + "stat_bottom3.HCm", 15000, 0);
        AssetLoader.loadMesh(3307, meshDir + "stat_bottom4.HCm", 15000, 0);
        AssetLoader.loadMesh(3308, meshDir + "stat_bottom5.HCm", 15000, 0);
        AssetLoader.loadMesh(3309, meshDir + "stat_bridge0.HCm", 15000, 0);
        AssetLoader.loadMesh(3310, meshDir + "stat_bridge1.HCm", 15000, 0);
        AssetLoader.loadMesh(3311, meshDir + "stat_bridge2.HCm", 15000, 0);
        AssetLoader.loadMesh(3312, meshDir + "stat_connector0.HCm", 15000, 0);
        AssetLoader.loadMesh(3313, meshDir + "stat_hangar0.HCm", 15000, 0);
        AssetLoader.loadMesh(3314, meshDir + "stat_hangar1.HCm", 15000, 0);
        AssetLoader.loadMesh(3315, meshDir + "stat_hangar2.HCm", 15000, 0);
        AssetLoader.loadMesh(3316, meshDir + "stat_hangar3.HCm", 15000, 0);
        AssetLoader.loadMesh(3317, meshDir + "stat_hangar4.HCm", 15000, 0);
        AssetLoader.loadMesh(3318, meshDir + "stat_middle0.HCm", 15000, 0);
        AssetLoader.loadMesh(3319, meshDir + "stat_middle1.HCm", 15000, 0);
        AssetLoader.loadMesh(3320, meshDir + "stat_middle2.HCm", 15000, 0);
        AssetLoader.loadMesh(3321, meshDir + "stat_middle3.HCm", 15000, 0);
        AssetLoader.loadMesh(3322, meshDir + "stat_top0.HCm", 15000, 0);
        AssetLoader.loadMesh(3323, meshDir + "stat_top1.HCm", 15000, 0);
        AssetLoader.loadMesh(3325, meshDir + "stat_top2.HCm", 15000, 0);
        AssetLoader.loadMesh(3326, meshDir + "stat_top3.HCm", 15000, 0);
        AssetLoader.loadMesh(3327, meshDir + "stat_top4.HCm", 15000, 0);
        AssetLoader.loadMesh(3328, meshDir + "stat_top5.HCm", 15000, 0);
        AssetLoader.loadMesh(3329, meshDir + "stat_top6.HCm", 15000, 0);
        AssetLoader.loadMesh(3330, meshDir + "stat_top7.HCm", 15000, 0);
        AssetLoader.loadMesh(3331, meshDir + "stat_top8.HCm", 15000, 0);
        AssetLoader.loadMesh(3332, meshDir + "stat_top9.HCm", 15000, 0);
        AssetLoader.loadMesh(3324, meshDir + "stat_top10.HCm", 15000, 0);
        AssetLoader.loadMesh(3333, meshDir + "stat_bridge3.HCm", 15000, 0);
        AssetLoader.loadMesh(3334, meshDir + "stat_light0.HCm", 15000, 0);
        AssetLoader.loadMesh(3335, meshDir + "stat_light1.HCm", 15000, 0);
        // Vossk station parts
        AssetLoader.loadMesh(3338, meshDir + "stat_vossk_arm1.HCm", 15000, 0);
        AssetLoader.loadMesh(3340, meshDir + "stat_vossk_bottom1.HCm", 15000, 0);
        AssetLoader.loadMesh(3339, meshDir + "stat_vossk_bottom2.HCm", 15000, 0);
        AssetLoader.loadMesh(3341, meshDir + "stat_vossk_middle1.HCm", 15000, 0);
        AssetLoader.loadMesh(3342, meshDir + "stat_vossk_middle2.HCm", 15000, 0);
        AssetLoader.loadMesh(3343, meshDir + "stat_vossk_top1.HCm", 15000, 0);
        AssetLoader.loadMesh(3337, meshDir + "void_station.HCm", 32000, 0);
        
        // Each ship mesh id is 13001 plus the two-digit number in its file name, and the file name
        // also repeats the id in brackets, e.g. ship_07 is 13008.
        AssetLoader.loadMesh(13001, meshDir + "ship_00_[13001].HCm", 2000, 0);
        AssetLoader.loadMesh(13002, meshDir + "ship_01_[13002].HCm", 2000, 0);
        AssetLoader.loadMesh(13003, meshDir + "ship_02_[13003].HCm", 2000, 0);
        AssetLoader.loadMesh(13004, meshDir + "ship_03_[13004].HCm", 2000, 0);
        AssetLoader.loadMesh(13005, meshDir + "ship_04_[13005].HCm", 2000, 0);
        AssetLoader.loadMesh(13006, meshDir + "ship_05_[13006].HCm", 2000, 0);
        AssetLoader.loadMesh(13007, meshDir + "ship_06_[13007].HCm", 2000, 0);
        AssetLoader.loadMesh(13008, meshDir + "ship_07_[13008].HCm", 2000, 0);
        AssetLoader.loadMesh(13009, meshDir + "ship_08_[13009].HCm", 2000, 0);
        AssetLoader.loadMesh(13010, meshDir + "ship_09_[13010].HCm", 2000, 0);
        AssetLoader.loadMesh(13011, meshDir + "ship_10_[13011].HCm", 2000, 0);
        AssetLoader.loadMesh(13012, meshDir + "ship_11_[13012].HCm", 2000, 0);
        AssetLoader.loadMesh(13013, meshDir + "ship_12_[13013].HCm", 2000, 0);
        AssetLoader.loadMesh(13014, meshDir + "ship_13_[13014].HCm", 2000, 0);
        AssetLoader.loadMesh(13015, meshDir + "ship_14_[13015].HCm", 2000, 0);
        AssetLoader.loadMesh(13016, meshDir + "ship_15_[13016].HCm", 2000, 0);
        AssetLoader.loadMesh(13017, meshDir + "ship_16_[13017].HCm", 2000, 0);
        AssetLoader.loadMesh(13018, meshDir + "ship_17_[13018].HCm", 2000, 0);
        AssetLoader.loadMesh(13019, meshDir + "ship_18_[13019].HCm", 2000, 0);
        AssetLoader.loadMesh(13020, meshDir + "ship_19_[13020].HCm", 2000, 0);
        AssetLoader.loadMesh(13021, meshDir + "ship_20_[13021].HCm", 2000, 0);
        AssetLoader.loadMesh(13022, meshDir + "ship_21_[13022].HCm", 2000, 0);
        AssetLoader.loadMesh(13023, meshDir + "ship_22_[13023].HCm", 2000, 0);
        AssetLoader.loadMesh(13024, meshDir + "ship_23_[13024].HCm", 2000, 0);
        AssetLoader.loadMesh(13025, meshDir + "ship_24_[13025].HCm", 2000, 0);
        AssetLoader.loadMesh(13026, meshDir + "ship_25_[13026].HCm", 2000, 0);
        AssetLoader.loadMesh(13027, meshDir + "ship_26_[13027].HCm", 2000, 0);
        AssetLoader.loadMesh(13028, meshDir + "ship_27_[13028].HCm", 2000, 0);
        AssetLoader.loadMesh(13029, meshDir + "ship_28_[13029].HCm", 2000, 0);
        AssetLoader.loadMesh(13030, meshDir + "ship_29_[13030].HCm", 2000, 0);
        AssetLoader.loadMesh(13031, meshDir + "ship_30_[13031].HCm", 2000, 0);
        
        // 13061, 13062 and 13063 are among the ids that buildModelList positions directly from the
        // part record. The two further void battleships use 50003 and 50004 instead.
        AssetLoader.loadMesh(13061, meshDir + "void_battleship_01.HCm", 2000, 0);
        AssetLoader.loadMesh(50003, meshDir + "void_battleship_02.HCm", 2000, 0);
        AssetLoader.loadMesh(50004, meshDir + "void_battleship_03.HCm", 2000, 0);
        AssetLoader.loadMesh(13062, meshDir + "vossk_battleship_01.HCm", 2000, 0);
        AssetLoader.loadMesh(13063, meshDir + "ship_phantom_body.HCm", 2000, 0);
        
        
        // These boost meshes load with final argument 1 and fall in the 13064–13071 range that
        // buildModelList sends onMessage((byte)2) instead of materials. No mesh is loaded here
        // under 13066 or 13069.
        AssetLoader.loadMesh(13064, meshDir + "boost_red.HCm", 2000, 1);
        AssetLoader.loadMesh(13065, meshDir + "boost_violet.HCm", 2000, 1);
        AssetLoader.loadMesh(13067, meshDir + "boost_cyan.HCm", 2000, 1);
        AssetLoader.loadMesh(13068, meshDir + "boost_green.HCm", 2000, 1);
        AssetLoader.loadMesh(13070, meshDir + "boost_orange.HCm", 2000, 1);
        AssetLoader.loadMesh(13071, meshDir + "boost_white.HCm", 2000, 1);
        AssetLoader.loadMesh(13072, meshDir + "ship_vt_00.HCm", 2000, 0);
        AssetLoader.loadMesh(13073, meshDir + "ship_vt_01.HCm", 2000, 0);
        AssetLoader.loadMesh(13074, meshDir + "ship_vt_02.HCm", 2000, 0);
        AssetLoader.loadMesh(13075, meshDir + "ship_vt_03.HCm", 2000, 0);
        AssetLoader.loadMesh(13076, meshDir + "ship_vt_04.HCm", 2000, 0);
        AssetLoader.loadMesh(13077, meshDir + "ship_vt_05.HCm", 2000, 0);
        AssetLoader.loadMesh(13078, meshDir + "ship_tb_00.HCm", 2000, 0);
        AssetLoader.loadMesh(13079, meshDir + "ship_tb_01.HCm", 2000, 0);
        AssetLoader.loadMesh(13080, meshDir + "ship_tb_02.HCm", 2000, 0);
        AssetLoader.loadMesh(13081, meshDir + "ship_tb_03.HCm", 2000, 0);
        AssetLoader.loadMesh(13082, meshDir + "ship_tb_04.HCm", 2000, 0);
        AssetLoader.loadMesh(13083, meshDir + "ship_tb_05.HCm", 2000, 0);
        AssetLoader.loadMesh(13084, meshDir + "ship_tb_06.HCm", 2000, 0);
        AssetLoader.loadMesh(13085, meshDir + "ship_tb_07.HCm", 2000, 0);
        AssetLoader.loadMesh(13086, meshDir + "ship_tb_08.HCm", 2000, 0);
        AssetLoader.loadMesh(13087, meshDir + "ship_tb_09.HCm", 2000, 0);
        AssetLoader.loadMesh(13088, meshDir + "ship_tb_10.HCm", 2000, 0);
        AssetLoader.loadMesh(13089, meshDir + "ship_tb_11.HCm", 2000, 0);
        AssetLoader.loadMesh(13090, meshDir + "ship_tb_12.HCm", 2000, 0);
        AssetLoader.loadMesh(13091, meshDir + "ship_tb_13.HCm", 2000, 0);
        AssetLoader.loadMesh(13092, meshDir + "ship_tb_14.HCm", 2000, 0);
        AssetLoader.loadMesh(13093, meshDir + "ship_tb_15.HCm", 2000, 0);
        AssetLoader.loadMesh(13094, meshDir + "ship_tb_16.HCm", 2000, 0);
        
        AssetLoader.loadMesh(13095, meshDir + "ship_tt_00.HCm", 2000, 0);
        AssetLoader.loadMesh(13096, meshDir + "ship_tt_01.HCm", 2000, 0);
        AssetLoader.loadMesh(13097, meshDir + "ship_tt_02.HCm", 2000, 0);
        AssetLoader.loadMesh(13098, meshDir + "ship_tt_03.HCm", 2000, 0);
        
        AssetLoader.loadMesh(13999, meshDir + "arrow.HCm", 2000, 0);
        // The ids from here to 14024 are exactly the entries of hullSectionIds, row by row, so
        // changing an id here needs the same change in that table.
        AssetLoader.loadMesh(14007, meshDir + "h1s1_.HCm", 15000, 0);
        AssetLoader.loadMesh(14008, meshDir + "h1s2_.HCm", 15000, 0);
        AssetLoader.loadMesh(14009, meshDir + "h1s3_.HCm", 15000, 0);
        AssetLoader.loadMesh(14010, meshDir + "h1s4_.HCm", 15000, 0);
        AssetLoader.loadMesh(14011, meshDir + "h1s5_.HCm", 15000, 0);
        AssetLoader.loadMesh(14012, meshDir + "h1s6_.HCm", 15000, 0);
        AssetLoader.loadMesh(14013, meshDir + "h1s7_.HCm", 15000, 0);
        
        AssetLoader.loadMesh(14014, meshDir + "h2s1_.HCm", 15000, 0);
        AssetLoader.loadMesh(14015, meshDir + "h2s2_.HCm", 15000, 0);
        AssetLoader.loadMesh(14016, meshDir + "h2s3_.HCm", 15000, 0);
        AssetLoader.loadMesh(14017, meshDir + "h2s4_.HCm", 15000, 0);
        AssetLoader.loadMesh(14018, meshDir + "h2s5_.HCm", 15000, 0);
        AssetLoader.loadMesh(14019, meshDir + "h2s6_.HCm", 15000, 0);
        
        AssetLoader.loadMesh(14020, meshDir + "h3s1_.HCm", 15000, 0);
        AssetLoader.loadMesh(14021, meshDir + "h3s2_.HCm", 15000, 0);
        AssetLoader.loadMesh(14022, meshDir + "h3s3_.HCm", 15000, 0);
        AssetLoader.loadMesh(14023, meshDir + "h3s4_.HCm", 15000, 0);
        AssetLoader.loadMesh(14024, meshDir + "h3s5_.HCm", 15000, 0);
        
        // These three ids are the entries of bigModelIds; 14026 and 14028 get no mesh here.
        AssetLoader.loadMesh(14025, meshDir + "b1s1_.HCm", 15000, 0);
        AssetLoader.loadMesh(14027, meshDir + "b2s1_.HCm", 15000, 0);
        AssetLoader.loadMesh(14029, meshDir + "b3s1_.HCm", 15000, 0);
        
        // Void hangar and bar scenes
        AssetLoader.loadMesh(50002, meshDir + "void_hangar.HCm", 15000, 0);
        AssetLoader.loadMesh(50005, meshDir + "void_bar.HCm", 15000, 0);
        
        // Seven figure meshes take 14223–14229; figureModelIds picks from these ids, using 14223
        // for three of its indexes.
        AssetLoader.loadMesh(14223, meshDir + "fig_terran_m.HCm", 2000, 0);
        AssetLoader.loadMesh(14224, meshDir + "fig_terran_f.HCm", 2000, 0);
        AssetLoader.loadMesh(14225, meshDir + "fig_vossk.HCm", 2000, 0);
        AssetLoader.loadMesh(14226, meshDir + "fig_nivelian.HCm", 2000, 0);
        AssetLoader.loadMesh(14227, meshDir + "fig_multipod.HCm", 2000, 0);
        AssetLoader.loadMesh(14228, meshDir + "fig_bobolan.HCm", 2000, 0);
        AssetLoader.loadMesh(14229, meshDir + "fig_grey.HCm", 2000, 0);
        
        // Both explosion meshes load with final argument 1, like the other effect meshes such as
        // orbit, map sun, jump, gunshots and vortex.
        AssetLoader.loadMesh(9992, meshDir + "explo_small.HCm", 2000, 1);
        AssetLoader.loadMesh(9993, meshDir + "explo_big.HCm", 2000, 1);
        AssetLoader.loadMesh(9996, meshDir + "spacejunk.HCm", 2000, 0);
        AssetLoader.loadMesh(6767, meshDir + "void_waste.HCm", 2000, 0);

    	
        AssetLoader.loadMesh(6768, meshDir + "sun.HCm", 2000, 0);
        AssetLoader.loadMesh(6769, meshDir + "asteroid.HCm", 2000, 0);
        // Void asteroid variant
        AssetLoader.loadMesh(6804, meshDir + "asteroid_void.HCm", 2000, 0);
        // The six gun meshes take consecutive ids 6770–6775, and 6776 and 6777 are left without a
        // mesh.
        AssetLoader.loadMesh(6770, meshDir + "gun_0.HCm", 2000, 0);
        AssetLoader.loadMesh(6771, meshDir + "gun_1.HCm", 2000, 0);
        AssetLoader.loadMesh(6772, meshDir + "gun_2.HCm", 2000, 0);
        AssetLoader.loadMesh(6773, meshDir + "gun_3.HCm", 2000, 0);
        AssetLoader.loadMesh(6774, meshDir + "gun_4.HCm", 2000, 0);
        AssetLoader.loadMesh(6775, meshDir + "gun_5.HCm", 2000, 0);
	  
        AssetLoader.loadMesh(6778, meshDir + "planet.HCm", 2000, 0);
        AssetLoader.loadMesh(6779, meshDir + "orbit.HCm", 2000, 1);
        AssetLoader.loadMesh(6781, meshDir + "map_sun.HCm", 2000, 1);
        AssetLoader.loadMesh(6782, meshDir + "asteroid_explo.HCm", 2000, 0);

        AssetLoader.loadMesh(6783, meshDir + "Khador_jump.HCm", 2000, 1);

        // The gunshot ids 6784–6786 are the last three entries of weaponModelIds, and 6781
        // (map_sun) also appears there several times.
        AssetLoader.loadMesh(6784, meshDir + "gunshot_0.HCm", 2000, 1);
        AssetLoader.loadMesh(6785, meshDir + "gunshot_1.HCm", 2000, 1);
        AssetLoader.loadMesh(6786, meshDir + "gunshot_2.HCm", 2000, 1);
        // Vortex meshes
        AssetLoader.loadMesh(6805, meshDir + "vortex.HCm", 32000, 1);
        AssetLoader.loadMesh(6806, meshDir + "vortex_dust.HCm", 32000, 1);
        // The laser, blaster and cannon ids below, 6754–6765 and 6788–6803, cover the remaining
        // non-negative entries of weaponModelIds. Each of them is loaded with final argument 1.
        AssetLoader.loadMesh(6754, meshDir + "laser0.HCm", 2000, 1);
        AssetLoader.loadMesh(6755, meshDir + "laser1.HCm", 2000, 1);
        AssetLoader.loadMesh(6756, meshDir + "laser2.HCm", 2000, 1);
        AssetLoader.loadMesh(6760, meshDir + "laser3.HCm", 2000, 1);
        AssetLoader.loadMesh(6761, meshDir + "laser4.HCm", 2000, 1);
        AssetLoader.loadMesh(6762, meshDir + "laser5.HCm", 2000, 1);
        AssetLoader.loadMesh(6763, meshDir + "laser6.HCm", 2000, 1);
        AssetLoader.loadMesh(6764, meshDir + "laser7.HCm", 2000, 1);
        AssetLoader.loadMesh(6765, meshDir + "laser8.HCm", 2000, 1);
        
        AssetLoader.loadMesh(6788, meshDir + "blaster0.HCm", 2000, 1);
        AssetLoader.loadMesh(6789, meshDir + "blaster1.HCm", 2000, 1);
        AssetLoader.loadMesh(6790, meshDir + "blaster2.HCm", 2000, 1);
        AssetLoader.loadMesh(6791, meshDir + "blaster3.HCm", 2000, 1);
        AssetLoader.loadMesh(6792, meshDir + "blaster4.HCm", 2000, 1);
        AssetLoader.loadMesh(6793, meshDir + "blaster5.HCm", 2000, 1);
        AssetLoader.loadMesh(6794, meshDir + "blaster6.HCm", 2000, 1);
        AssetLoader.loadMesh(6795, meshDir + "blaster7.HCm", 2000, 1);
        AssetLoader.loadMesh(6796, meshDir + "blaster8.HCm", 2000, 1);
        AssetLoader.loadMesh(6797, meshDir + "blaster9.HCm", 2000, 1);
        
        AssetLoader.loadMesh(6798, meshDir + "cannon0.HCm", 2000, 1);
        AssetLoader.loadMesh(6799, meshDir + "cannon1.HCm", 2000, 1);
        AssetLoader.loadMesh(6800, meshDir + "cannon2.HCm", 2000, 1);
        AssetLoader.loadMesh(6801, meshDir + "cannon3.HCm", 2000, 1);
        AssetLoader.loadMesh(6802, meshDir + "cannon4.HCm", 2000, 1);
        AssetLoader.loadMesh(6803, meshDir + "cannon5.HCm", 2000, 1);

    }
    
    /**
     * Release the ship table, the item table and the loaded assets.
     */
    public static void unload()
    {
        // After this call, getShipTable and getItemTable return null, and pickType throws
        // for any filter other than 1 or 9 until the tables are loaded again.
        shipTable = null;
        itemTable = null;
        // Assets are released only after both table references are cleared. A later loadMeshes
        // call is needed before geometry can be fetched again for buildModelList.
        AssetLoader.releaseResources();
    }
}
