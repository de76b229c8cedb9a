package ValviFen;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Holds the current scene and passes key input to it. The static side keeps registries of effects
 * and geometries, loads images and resource bytes, splits and converts raw data, and draws text
 * through the registered font layers.
 */
public class AssetLoader {

   private GF2FullHD game;
   private SplashScreen sceneListener;
   private Listener scene = null;
   /**
    * Effect and geometry data live in parallel arrays. The same index in every array refers to the
    * same registered entry, so the arrays must always grow together.
    */
   private static int[] effectIds;
   private static Disposable[] effects;
   private static String[] effectNames;
   private static boolean[] effectLoaded;
   private static int[] geometryIds;
   private static GameObject[] geometries;
   private static int[] geometryParams;
   private static String[] geometryNames;
   private static boolean[] geometryLoaded;
   private static int[] geometryEffectIds;
   private static Class referenceClass;
   private static Music[] textLayers;
   private static Graphics graphics;
   private static String secondsText;
   private static String minutesText;
   private static String hoursText;


   public AssetLoader(GF2FullHD game, SplashScreen listener) {
      this.game = game;
      sceneListener = listener;
   }

   /**
    * When a scene is already set, the splash is started and LevelNames reset before that scene's
    * onStop runs. The first call only stores the listener.
    */
   public final void setScreen(Listener listener) {
      if(scene != null) {
         if(sceneListener != null) {
            sceneListener.start(true);
         }

         LevelNames.reset();
         scene.onStop();
      }

      scene = listener;
   }

   public final Listener getCurrent() {
      return scene;
   }

   public final void exit() {
      game.exit();
   }

   public final void keyReleased(int keyCode) {
      if(scene != null) {
         scene.onKeyReleased(keyCode);
      }
   }

   /**
    * A press reaches the scene only once it reports ready. Until then each press calls onStart
    * instead, and the splash stops as soon as the scene becomes ready. The press that triggers the
    * start is not passed on as a key.
    */
   public final void keyPressed(int keyCode) {
      if(scene != null) {
         if(scene.isReady()) {
            scene.onKey(keyCode);
         } else {
            scene.onStart();
            if(scene.isReady() && sceneListener != null) {
               sceneListener.stop();
            }

            System.gc();
         }
      }
   }

   /**
    * The flag is set before the setup steps, so any later call skips them, including one made
    * during setup. Both entry points run the same three steps in the same order.
    */
   public static int initialize() {
      if(Game.initialized) {
         return 0;
      } else {
         Game.initialized = true;
         resetRecordStores();
         initCcTable();
         initStageCodes();
         return 0;
      }
   }

   /**
    * Same one-time setup as initialize, but returns GameState's elapsed time whether or not setup
    * ran on this call.
    */
   public static long initializeAndGetTime() {
      if(Game.initialized) {
         return GameState.getPlayTime();
      } else {
         Game.initialized = true;
         resetRecordStores();
         initCcTable();
         initStageCodes();
         return GameState.getPlayTime();
      }
   }

   public static void initStageCodes() {
      GameState.stageCodes = new int[]{
            56, 55, 55, 55, 55, 10, 48, -1, 48, 10,
            91, -1, 91, 98, 10, 10, 30, 29, 27, 27, 22, 30, -1, -1, -1, 98, 98};
   }

   public static void initCcTable() {
      byte[] table = new byte[]{
            0, 0, 0, 0, 0, 0, 0, 95, 0, 0, 0, 25, 0, 0, 67, 48,
            0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 3,
            0, 0, 0, -116, 0, 0, 0, 1, 0, 0, 0, -64, 0, 0, 0, 65,
            0, 2, 54, 104, 0, 0, 0, 2, 0, 0, 0, 4, 0, 0, 0, 1,
            0, 0, 0, 7, 0, 0, 0, 106, 0, 0, 0, 2, 0, 0, 0, -101,
            0, 0, 0, 52, 0, 0, 125, -56, 0, 0, 0, 1, 0, 0, 0, 2,
            0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0, -106, 0, 0, 0, 3,
            0, 0, 0, -121, 0, 0, 0, 55, 0, 0, -105, -12, 0, 0, 0, 2,
            0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 112,
            0, 0, 0, 4, 0, 0, 0, -86, 0, 0, 0, 38, 0, 0, -9, -88,
            0, 0, 0, 4, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 5,
            0, 0, 0, -94, 0, 0, 0, 5, 0, 0, 0, -86, 0, 0, 0, 60,
            0, 0, 121, 124, 0, 0, 0, 2, 0, 0, 0, 1, 0, 0, 0, 0,
            0, 0, 0, 4, 0, 0, 0, 115, 0, 0, 0, 6, 0, 0, 0, 105,
            0, 0, 0, 42, 0, 0, -107, 56, 0, 0, 0, 2, 0, 0, 0, 1,
            0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, -108, 0, 0, 0, 7,
            0, 0, 0, -36, 0, 0, 0, -16, 0, 2, -80, -84, 0, 0, 0, 2,
            0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 7, 0, 0, 0, 65,
            0, 0, 0, 8, 0, 0, 1, -62, 0, 0, 0, 30, 0, 123, -45, 56,
            0, 0, 0, 4, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 15,
            0, 0, 0, -101, 0, 0, 0, 9, 0, 0, 0, -6, 0, 0, 0, 65,
            0, 2, 73, -16, 0, 0, 0, 2, 0, 0, 0, 2, 0, 0, 0, 0,
            0, 0, 0, 7, 0, 0, 0, -104, 0, 0, 0, 10, 0, 0, 0, -56,
            0, 0, 0, 100, 0, 5, 17, -88, 0, 0, 0, 2, 0, 0, 0, 4,
            0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, -106, 0, 0, 0, 11,
            0, 0, 0, -46, 0, 0, 0, -76, 0, 4, -2, 32, 0, 0, 0, 2,
            0, 0, 0, 2, 0, 0, 0, 1, 0, 0, 0, 8, 0, 0, 0, 75,
            0, 0, 0, 12, 0, 0, 0, -81, 0, 0, 0, 30, 0, 1, 26, 108,
            0, 0, 0, 2, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 6,
            0, 0, 0, -124, 0, 0, 0, 13, 0, 0, 0, 100, 0, 0, 0, 50,
            0, 0, 76, -112, 0, 0, 0, 1, 0, 0, 0, 2, 0, 0, 0, 0,
            0, 0, 0, 5, 0, 0, 0, 50, 0, 0, 0, 14, 0, 0, 0, 100,
            0, 0, 0, 50, 0, 0, 76, -112, 0, 0, 0, 1, 0, 0, 0, 2,
            0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 50, 0, 0, 0, 15,
            0, 0, 0, 100, 0, 0, 0, 50, 0, 0, 76, -112, 0, 0, 0, 1,
            0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 50,
            0, 0, 0, 16, 0, 0, 0, -76, 0, 0, 0, 45, 0, 32, 119, -72,
            0, 0, 0, 2, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 10,
            0, 0, 0, 120, 0, 0, 0, 17, 0, 0, 0, -111, 0, 0, 0, 65,
            0, 25, 62, -28, 0, 0, 0, 4, 0, 0, 0, 2, 0, 0, 0, 0,
            0, 0, 0, 10, 0, 0, 0, 95, 0, 0, 0, 18, 0, 0, 0, 115,
            0, 0, 0, 28, 0, 2, -39, 76, 0, 0, 0, 2, 0, 0, 0, 2,
            0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0, -111, 0, 0, 0, 19,
            0, 0, 0, -31, 0, 0, 0, 105, 0, 14, 84, -64, 0, 0, 0, 4,
            0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 9, 0, 0, 0, 90,
            0, 0, 0, 20, 0, 0, 0, 125, 0, 0, 0, 25, 0, 0, -52, 76,
            0, 0, 0, 2, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 6,
            0, 0, 0, -101, 0, 0, 0, 21, 0, 0, 0, -61, 0, 0, 0, 70,
            0, 41, 101, 68, 0, 0, 0, 4, 0, 0, 0, 4, 0, 0, 0, 0,
            0, 0, 0, 11, 0, 0, 0, 100, 0, 0, 0, 22, 0, 0, 0, -96,
            0, 0, 0, -126, 0, 19, 67, 64, 0, 0, 0, 3, 0, 0, 0, 3,
            0, 0, 0, 0, 0, 0, 0, 9, 0, 0, 0, 118, 0, 0, 0, 23,
            0, 0, 0, -51, 0, 0, 0, 55, 0, 0, -2, -80, 0, 0, 0, 2,
            0, 0, 0, 2, 0, 0, 0, 1, 0, 0, 0, 5, 0, 0, 0, -128,
            0, 0, 0, 24, 0, 0, 0, -86, 0, 0, 0, 95, 0, 10, 111, 124,
            0, 0, 0, 3, 0, 0, 0, 2, 0, 0, 0, 1, 0, 0, 0, 8,
            0, 0, 0, 125, 0, 0, 0, 25, 0, 0, 0, 124, 0, 0, 0, 52,
            0, 6, -28, 16, 0, 0, 0, 1, 0, 0, 0, 4, 0, 0, 0, 0,
            0, 0, 0, 8, 0, 0, 0, -126, 0, 0, 0, 26, 0, 0, 0, -104,
            0, 0, 0, 64, 0, 1, -95, 48, 0, 0, 0, 2, 0, 0, 0, 2,
            0, 0, 0, 0, 0, 0, 0, 7, 0, 0, 0, 108, 0, 0, 0, 27,
            0, 0, 0, -80, 0, 0, 0, 50, 0, 1, -114, -44, 0, 0, 0, 3,
            0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 6, 0, 0, 0, 113,
            0, 0, 0, 28, 0, 0, 0, -61, 0, 0, 0, 110, 0, 51, -80, 8,
            0, 0, 0, 3, 0, 0, 0, 4, 0, 0, 0, 1, 0, 0, 0, 12,
            0, 0, 0, 92, 0, 0, 0, 29, 0, 0, 0, -16, 0, 0, 0, 75,
            0, 63, 29, 108, 0, 0, 0, 4, 0, 0, 0, 4, 0, 0, 0, 0,
            0, 0, 0, 12, 0, 0, 0, 118, 0, 0, 0, 30, 0, 0, 0, -91,
            0, 0, 0, 45, 0, 1, 87, 92, 0, 0, 0, 2, 0, 0, 0, 2,
            0, 0, 0, 0, 0, 0, 0, 6, 0, 0, 0, -128, 0, 0, 0, 31,
            0, 0, 0, -100, 0, 0, 0, 110, 0, 1, 111, -8, 0, 0, 0, 2,
            0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 6, 0, 0, 0, 102,
            0, 0, 0, 32, 0, 0, 0, 100, 0, 0, 0, 30, 0, 0, 75, -56,
            0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 3,
            0, 0, 0, -96, 0, 0, 0, 33, 0, 0, 0, -80, 0, 0, 0, 108,
            0, 1, 38, -120, 0, 0, 0, 1, 0, 0, 0, 2, 0, 0, 0, 1,
            0, 0, 0, 6, 0, 0, 0, 112, 0, 0, 0, 34, 0, 0, 0, -121,
            0, 0, 0, 60, 0, 1, 70, -12, 0, 0, 0, 4, 0, 0, 0, 1,
            0, 0, 0, 0, 0, 0, 0, 6, 0, 0, 0, -126, 0, 0, 0, 35,
            0, 0, 0, -101, 0, 0, 0, 40, 0, 0, 108, -104, 0, 0, 0, 1,
            0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0, -106,
            0, 0, 0, 36, 0, 0, 0, -56, 0, 0, 1, 94, 0, 2, -124, -120,
            0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0, 1, 0, 0, 0, 7,
            0, 0, 0, 45};
      AssetCatalog.loadShipTable(table);
   }

   /**
    * Rebuilds stores GF2_C0 to GF2_C8 from scratch, each with exactly one record. A -1 in values
    * means no int is written, so -1 itself can never be stored this way. For example, store 0
    * holds 64 zero bytes, store 1 only the 4-byte int 666, and stores 3, 4 and 7 only a UTF
    * string.
    */
   public static void resetRecordStores() {
      byte[] emptyBlock = new byte[64];
      int[] values = new int[]{-1, 666, 93434, -1, -1, 1, 1, -1, 23254};
      int count = values.length;

      try {
         for(int index = 0; index < count; ++index) {
            // Deleting a store that does not exist yet throws; that is ignored so the store is
            // still created below.
            try {
               RecordStore.deleteRecordStore("GF2_C" + index);
            } catch (RecordStoreException ignored) {
               ;
            }

            RecordStore store = RecordStore.openRecordStore("GF2_C" + index, true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            if (index == 0) {
               out.write(emptyBlock);
            }

            if (index == 3) {
               out.writeUTF("ValviFen");
            }

            if (index == 4) {
               out.writeUTF("PAROLE");
            }

            if (index == 7) {
               out.writeUTF("7777777777777777");
            }

            if (values[index] != -1) {
               out.writeInt(values[index]);
            }

            out.close();
            bytes.close();
            store.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
            store.closeRecordStore();
         }
      } catch (Exception ignored) {
         ;
      }
   }

   /**
    * Appends one entry by copying every array one slot larger. The effect object stays null until
    * getEffect builds it. A repeated id is stored again, but lookups only ever find the first one.
    */
   public static void loadTexture(int id, String name) {
      String[] names;
      if(effectNames == null) {
         names = new String[1];
         names[0] = name;
         effectNames = names;
         effects = new Disposable[1];
         effectIds = new int[1];
         effectIds[0] = id;
         effectLoaded = new boolean[1];
         effectLoaded[0] = false;
      } else {
         names = new String[effectNames.length + 1];
         System.arraycopy(effectNames, 0, names, 0, effectNames.length);
         names[effectNames.length] = name;
         effectNames = names;
         Disposable[] newEffects = new Disposable[effects.length + 1];
         System.arraycopy(effects, 0, newEffects, 0, effects.length);
         effects = newEffects;
         int[] ids = new int[effectIds.length + 1];
         System.arraycopy(effectIds, 0, ids, 0, effectIds.length);
         ids[effectIds.length] = id;
         effectIds = ids;
         boolean[] loaded = new boolean[effectLoaded.length + 1];
         System.arraycopy(effectLoaded, 0, loaded, 0, effectLoaded.length);
         loaded[effectLoaded.length] = false;
         effectLoaded = loaded;
      }

   }

   /**
    * Same append scheme as registerEffect. A param of -1 makes getGeometry build a ResourceNode,
    * and an effectId of Integer.MIN_VALUE means no effect is attached.
    */
   public static void loadMesh(int id, String name, int param, int effectId) {
      String[] names;
      if(geometryNames == null) {
         names = new String[1];
         names[0] = name;
         geometryNames = names;
         geometryParams = new int[1];
         geometryParams[0] = param;
         geometries = new GameObject[1];
         geometryIds = new int[1];
         geometryIds[0] = id;
         geometryLoaded = new boolean[1];
         geometryLoaded[0] = false;
         geometryEffectIds = new int[1];
         geometryEffectIds[0] = effectId;
      } else {
         names = new String[geometryNames.length + 1];
         System.arraycopy(geometryNames, 0, names, 0, geometryNames.length);
         names[geometryNames.length] = name;
         geometryNames = names;
         int[] params = new int[geometryParams.length + 1];
         System.arraycopy(geometryParams, 0, params, 0, geometryParams.length);
         params[geometryParams.length] = param;
         geometryParams = params;
         GameObject[] newGeometries = new GameObject[geometries.length + 1];
         System.arraycopy(geometries, 0, newGeometries, 0, geometries.length);
         geometries = newGeometries;
         int[] ids = new int[geometryIds.length + 1];
         System.arraycopy(geometryIds, 0, ids, 0, geometryIds.length);
         ids[geometryIds.length] = id;
         geometryIds = ids;
         boolean[] loaded = new boolean[geometryLoaded.length + 1];
         System.arraycopy(geometryLoaded, 0, loaded, 0, geometryLoaded.length);
         loaded[geometryLoaded.length] = false;
         geometryLoaded = loaded;
         int[] effectIdsCopy = new int[geometryEffectIds.length + 1];
         System.arraycopy(geometryEffectIds, 0, effectIdsCopy, 0, geometryEffectIds.length);
         effectIdsCopy[geometryEffectIds.length] = effectId;
         geometryEffectIds = effectIdsCopy;
      }

   }

   /**
    * Uses id 9991, param -1 so it loads as a ResourceNode, and effect 1.
    */
   public static void registerDefaultGeometry(String name) {
      loadMesh(9991, name, -1, 1);
   }

   /**
    * Builds the effect on first request and returns the same object afterwards; every request
    * marks it as loaded. Returns null for an unregistered id. registerEffect must have run at
    * least once, or the loop reads a null array.
    */
   public static Disposable getEffect(int id) {
      for(int index = 0; index < effectIds.length; ++index) {
         if(id == effectIds[index]) {
            effectLoaded[index] = true;
            if(effects[index] == null) {
               String[] names = new String[]{effectNames[index]};
               // Effect 1 is built from effect 0
               if(id == 1) {
                  return effects[index] = new TextureSet((TextureSet)getEffect(0));
               }

               return effects[index] = new TextureSet(names);
            }

            return effects[index];
         }
      }

      return null;
   }

   /**
    * The first request returns the newly built object itself; every later one returns a createNode
    * copy of it. The checks run in order, so param -1 wins over a ".HCm" name.
    */
   public static GameObject getGeometry(int id) {
      for(int index = 0; index < geometryIds.length; ++index) {
         if(id == geometryIds[index]) {
            geometryLoaded[index] = true;
            if(geometries[index] == null) {
               if(geometryParams[index] == -1) {
                  geometries[index] = new ResourceNode(geometryNames[index]);
               } else if(geometryNames[index].endsWith(".HCm")) {
                  geometries[index] = new Model(geometryIds[index], geometryNames[index], geometryParams[index]);
               } else {
                  geometries[index] = new MeshNode(geometryNames[index], geometryParams[index]);
               }

               // The attached effect is looked up, and built if needed, only when the geometry
               // itself is first built.
               if(geometries[index] != null && geometryEffectIds[index] != Integer.MIN_VALUE) {
                  geometries[index].attachTo(getEffect(geometryEffectIds[index]));
               }

               return geometries[index];
            }

            return (GameObject)geometries[index].createNode();
         }
      }

      // Unknown ids are logged and yield null.
      System.out.println("ERROR | AEResourceManager.getGeometryResource(" + id + ") not found !");
      return null;
   }

   /**
    * Geometries are released before the effects they may be attached to. Registrations and loaded
    * flags remain, so later getEffect and getGeometry calls rebuild objects on demand.
    */
   public static void releaseResources() {
      int index;
      for(index = 0; index < geometries.length; ++index) {
         if(geometries[index] != null) {
            geometries[index].destroy();
            geometries[index] = null;
         }
      }

      for(index = 0; index < effects.length; ++index) {
         if(effects[index] != null) {
            effects[index].dispose();
            effects[index] = null;
         }
      }

   }

   /**
    * Only geometries already built get a fresh Formation; unbuilt slots are skipped.
    */
   public static void resetFormations() {
      for(int index = 0; index < geometries.length; ++index) {
         if(geometries[index] != null) {
            geometries[index].setTransform(new Formation());
         }
      }

   }

   /**
    * Scales by nearest-neighbour sampling to targetWidth by targetHeight, with the output size
    * taken from the float products. On any exception the message is printed and the original image
    * is returned.
    */
   public static Image scaleImage(Image image, int targetWidth, int targetHeight) {
      try {
         float scaleX = (float)targetWidth / (float)image.getWidth();
         float scaleY = (float)targetHeight / (float)image.getHeight();
         int width = image.getWidth();
         int height = image.getHeight();
         int[] source = new int[width * height];
         int[] scaled = new int[(int)((float)width * scaleX) * (int)((float)height * scaleY)];
         image.getRGB(source, 0, width, 0, 0, width, height);
         int[] sourcePixels = source;
         int scaledWidth = (int)((float)width * scaleX);
         int sourceRows = sourcePixels.length / width;
         int scaledRows = scaled.length / scaledWidth;

         // Nearest-neighbour sampling
         for(int x = 0; x < scaledWidth; ++x) {
            for(int y = 0; y < scaledRows; ++y) {
               // The first and last output columns map onto the first and last source columns.
               // Example: width 100 to 40 maps x 1 to 99 / 39 ≈ 2.54, which rounds up to column 3.
               // A fraction of exactly 0.5 rounds down.
               float sourceX = (float)x * (float)(width - 1) / (float)(scaledWidth - 1);
               int pixelX;
               if((double)(sourceX - (float)Math.floor((double)sourceX)) > 0.5D) {
                  pixelX = (int)Math.ceil((double)sourceX);
               } else {
                  pixelX = (int)Math.floor((double)sourceX);
               }

               // Rows use the same end-to-end mapping as columns.
               float sourceY = (float)y * (float)(sourceRows - 1) / (float)(scaledRows - 1);
               int pixelY;
               if((double)(sourceY - (float)Math.floor((double)sourceY)) > 0.5D) {
                  pixelY = (int)Math.ceil((double)sourceY);
               } else {
                  pixelY = (int)Math.floor((double)sourceY);
               }

               scaled[x + y * scaledWidth] = source[pixelX + pixelY * width];
            }
         }

         image = Image.createRGBImage(scaled, scaledWidth, (int)((float)height * scaleY), true);
         System.gc();
      } catch (Exception e) {
         System.out.println("Ошибка в sub_4a(): " + e);
      }

      return image;
   }

   /**
    * Plain integer mapping with no rounding: source index = target index * source size / target
    * size. Example: width 100 to 40 maps column 1 to 2 and column 39 to 97, so source columns
    * after 97 are never read. No exception is caught here.
    */
   public static Image resizeImage(Image image, int targetWidth, int targetHeight) {
      int[] source = new int[image.getWidth() * image.getHeight()];
      image.getRGB(source, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
      int width = image.getWidth();
      int height = image.getHeight();
      int rows = targetHeight;
      int columns = targetWidth;
      int sourceHeight = height;
      int sourceWidth = width;
      int[] sourcePixels = source;
      int[] resized = new int[columns * rows];

      for(int y = 0; y < rows; ++y) {
         int sourceY = y * sourceHeight / rows;

         for(int x = 0; x < columns; ++x) {
            resized[columns * y + x] = sourcePixels[sourceWidth * sourceY + x * sourceWidth / columns];
         }
      }

      int[] result = resized;
      Image resizedImage;
      return resizedImage = Image.createRGBImage(resized, targetWidth, targetHeight, true);
   }

   /**
    * Scrambled resources are read as bytes, unswapped and decoded; others go straight to
    * Image.createImage. Either way a failure leaves the result null, and only the scrambled path
    * prints it.
    */
   public static Image loadImage(String path, boolean scrambled) {
      Image image = null;
      if(scrambled) {
         try {
            Class resourceClass;
            // The Class object used for resource lookup is resolved once and cached in
            // referenceClass.
            if(referenceClass == null) {
               resourceClass = referenceClass = findClass("java.lang.Class");
            } else {
               resourceClass = referenceClass;
            }

            InputStream resource = resourceClass.getResourceAsStream(path);
            DataInputStream in = new DataInputStream(resource);
            int size = in.available();
            byte[] data = new byte[size];
            in.readFully(data, 0, size);
            in.close();
            // The swap count depends on the resource size, and loadResource repeats this rule.
            // Example: 50 bytes gives 10 + 50 % 10 = 10, so byte 0 trades with byte 40, byte 1
            // with 39, and so on up to byte 9 with 31.
            int swapCount;
            if(size < 100) {
               swapCount = 10 + size % 10;
            } else if(size < 200) {
               swapCount = 50 + size % 20;
            } else if(size < 300) {
               swapCount = 80 + size % 20;
            } else {
               swapCount = 100 + size % 50;
            }

            // Undo the byte swap the resource is stored with
            for(int index = 0; index < swapCount; ++index) {
               byte value = data[index];
               data[index] = data[size - index - swapCount];
               data[size - index - swapCount] = value;
            }

            image = Image.createImage(data, 0, size);
            System.gc();
         } catch (Exception e) {
            System.out.println("Ошибка в sub_78(): " + e);
         }
      } else {
         try {
            image = Image.createImage(path);
         } catch (Exception ignored) {
            ;
         }
      }

      return image;
   }

   /**
    * Same read and unswap as the scrambled path of loadImage, but returns the bytes. Failures are
    * printed, and null is returned when the stream could not be opened.
    */
   public static byte[] openResource(String path) {
      byte[] data = null;

      try {
         Class resourceClass;
         if(referenceClass == null) {
            resourceClass = referenceClass = findClass("java.lang.Class");
         } else {
            resourceClass = referenceClass;
         }

         InputStream resource = resourceClass.getResourceAsStream(path);
         DataInputStream in = new DataInputStream(resource);
         int size = in.available();
         data = new byte[size];
         in.readFully(data, 0, size);
         in.close();
         int swapCount;
         if(size < 100) {
            swapCount = 10 + size % 10;
         } else if(size < 200) {
            swapCount = 50 + size % 20;
         } else if(size < 300) {
            swapCount = 80 + size % 20;
         } else {
            swapCount = 100 + size % 50;
         }

         // Undo the byte swap the resource is stored with
         for(int index = 0; index < swapCount; ++index) {
            byte value = data[index];
            data[index] = data[size - index - swapCount];
            data[size - index - swapCount] = value;
         }
      } catch (Exception e) {
         System.out.println("Ошибка в sub_f6() :" + e);
      }

      return data;
   }

   /**
    * Turns the checked ClassNotFoundException into an Error, so callers need no throws clause.
    */
   private static Class findClass(String name) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   /**
    * Every separator ends a part, so n separators give n + 1 parts and empty parts are kept:
    * "a,,b" gives "a", "" and "b". Empty input gives one empty part. separator is compared with
    * signed bytes, so a char above 127 never matches.
    */
   public static byte[][] split(byte[] data, char separator) {
      if(data == null) {
         return null;
      } else {
         int start = 0;
         Vector parts = new Vector();

         byte[] part;
         for(int index = 0; index < data.length; ++index) {
            if(data[index] == separator) {
               part = new byte[index - start];
               System.arraycopy(data, start, part, 0, index - start);
               start = index + 1;
               parts.addElement(part);
            }
         }

         part = new byte[data.length - start];
         System.arraycopy(data, start, part, 0, data.length - start);
         parts.addElement(part);
         Enumeration elements = parts.elements();
         byte[][] result = new byte[parts.size()][];

         for(int index = 0; elements.hasMoreElements(); ++index) {
            result[index] = (byte[])((byte[])elements.nextElement());
         }

         return result;
      }
   }

   /**
    * Splits on '&' into exactly fieldCount slots. After fieldCount - 1 separators the rest goes in
    * the last slot, further '&' included: "a&b&c&d" with 3 gives "a", "b" and "c&d". With fewer
    * separators the trailing slots stay null.
    */
   public static byte[][] splitFields(byte[] data, int fieldCount) {
      if(data == null) {
         return null;
      } else {
         // The post-decrement sizes the array with the original count while the loop uses one
         // less, keeping the last slot for the remainder.
         byte[][] fields = new byte[fieldCount--][];
         int start = 0;
         int field = 0;

         byte[] part;
         for(int index = 0; field < fieldCount && index < data.length; ++index) {
            if(data[index] == '&') {
               part = new byte[index - start];
               System.arraycopy(data, start, part, 0, index - start);
               start = index + 1;
               fields[field++] = part;
            }
         }

         part = new byte[data.length - start];
         System.arraycopy(data, start, part, 0, data.length - start);
         fields[field] = part;
         return fields;
      }
   }

   /**
    * Cuts consecutive pieces of the given lengths from the start of data. Bytes past their sum are
    * ignored, and a sum larger than data makes arraycopy throw.
    */
   public static byte[][] splitByLengths(int[] lengths, byte[] data) {
      if(data == null) {
         return null;
      } else {
         byte[][] parts = new byte[lengths.length][];
         int offset = 0;

         for(int index = 0; index < lengths.length; ++index) {
            byte[] part = new byte[lengths[index]];
            System.arraycopy(data, offset, part, 0, lengths[index]);
            offset += lengths[index];
            parts[index] = part;
         }

         return parts;
      }
   }

   /**
    * Splits text into pieces of about 1600 chars each. The last piece holds whatever remains.
    */
   public static String[] splitChunks(String text) {
      if(text == null) {
         return null;
      } else {
         int count = text.length() / 1600;
         ++count;
         String[] chunks = new String[count + 1];
         int start = 0;
         int end = 1600;
         int index = 0;

         while(end < text.length()) {
            String chunk;
            // Keep a "%xx" escape from being cut at the chunk boundary
            if((chunk = text.substring(start, end)).lastIndexOf(37) == 1599) {
               // A '%' at offset 1599 is the piece's last char, so two more chars are taken and
               // the piece becomes 1602 long.
               end += 2;
               chunk = text.substring(start, end);
            } else if(chunk.lastIndexOf(37) == 1598) {
               // A '%' at offset 1598 already has one follower inside the piece, so one more char
               // is taken.
               ++end;
               chunk = text.substring(start, end);
            }

            // The next piece starts right after this one, however much this one was lengthened.
            start += chunk.length();
            end = start + 1600;
            chunks[index++] = chunk;
            if(end >= text.length()) {
               end = text.length();
               chunks[index] = text.substring(start, end);
            }
         }

         String[] allChunks = chunks;
         String[] result = new String[0];
         if(index < allChunks.length && index > 0) {
            result = new String[index + 1];
            System.arraycopy(allChunks, 0, result, 0, index + 1);
         }

         return result;
      }
   }

   /**
    * Gives one string per part in the given charset. An unsupported charset prints the trace and
    * leaves that slot null.
    */
   public static String[] toStrings(byte[][] parts, String encoding) {
      int last = parts.length - 1;
      String charset = encoding;
      int index = 0;
      String[] strings = new String[last + 1];

      for(int target = 0; index <= last; ++target) {
         try {
            strings[target] = new String(parts[index], charset);
         } catch (UnsupportedEncodingException e) {
            UnsupportedEncodingException error = e;
            e.printStackTrace();
         }

         ++index;
      }

      return strings;
   }

   /**
    * Each part is decoded with the platform default charset; a non-numeric part throws
    * NumberFormatException to the caller.
    */
   public static int[] toInts(byte[][] parts) {
      int last = parts.length - 1;
      int index = 0;
      int[] values = new int[last + 1];

      for(int target = 0; index <= last; ++target) {
         values[target] = Integer.parseInt(new String(parts[index]));
         ++index;
      }

      return values;
   }

   /**
    * Unpacks bits least significant first within each byte, taking bytes in order and stopping
    * after bitCount bits. Example: {5} with bitCount 3 gives true, false, true; bitCount 10 reads
    * two bytes and keeps 8 + 2 bits. A bitCount of 0 or less returns null.
    */
   public static boolean[] toBits(byte[] data, int bitCount) {
      boolean[] bits = null;
      int index = 0;

      while(bitCount > 0) {
         int count = bitCount > 8 ? 8 : bitCount;
         byte value = data[index++];
         boolean[] chunk = new boolean[count];
         if(count != 0) {
            int bit = 0;
            if(value < 0 && count == 8) {
               chunk[7] = true;
            }

            // The mask doubles each step: 1, 2, 4, up to 128.
            char mask = 1;

            while(bit < count) {
               chunk[bit++] = (value & mask) == mask;
               mask = (char)(mask + mask);
            }
         }

         bitCount -= 8;
         boolean[] merged;
         if(bits == null) {
            merged = chunk;
         } else {
            merged = new boolean[bits.length + chunk.length];
            System.arraycopy(bits, 0, merged, 0, bits.length);
            System.arraycopy(chunk, 0, merged, bits.length, chunk.length);
         }

         bits = merged;
      }

      return bits;
   }

   /**
    * Returns true if any char in chars occurs in text; an empty chars array gives false.
    */
   public static boolean containsAny(String text, char[] chars) {
      for(int index = 0; index < chars.length; ++index) {
         if(text.lastIndexOf(chars[index]) != -1) {
            return true;
         }
      }

      return false;
   }

   /**
    * Joins with '%': {1, 2, 3} gives "1%2%3". Null or empty input gives "".
    */
   public static String join(int[] values) {
      if(values != null && values.length != 0) {
         String text = "";

         for(int index = 0; index < values.length - 1; ++index) {
            text = text + values[index] + '%';
         }

         text = text + values[values.length - 1];
         return text;
      } else {
         return "";
      }
   }

   /**
    * An interrupted sleep just returns early.
    */
   public static void sleep(int millis) {
      try {
         Thread.sleep((long)millis);
      } catch (Exception ignored) {
         ;
      }

   }

   // Integer percentage of value relative to total
   public static int percent(int value, int total) {
      long result = 0L;
      if(value != 0 && total != 0) {
         // Example: percent(25, 200) computes 100000000 / 200 = 500000, then times 25 = 12500000,
         // then / 1000000 = 12. The result rounds down, and a zero value or total gives 0.
         result = (long)(100000000 / total) * (long)value / 1000000L;
      }

      return (int)result;
   }

   /**
    * Digits and ASCII letters pass through unchanged. Every other char becomes '%' plus its
    * lowercase hex code, padded to two digits when below 16: a space gives "%20" and a newline
    * "%0a". A char above 0xFF gives more than two digits. A null text returns "".
    */
   public static String urlEncode(String text) {
      StringBuffer buffer = new StringBuffer();
      int index = 0;

      // Ends when charAt runs past the end of the string
      try {
         while(true) {
            char ch;
            if(!((ch = text.charAt(index++)) >= 48 && ch <= 57 || ch >= 65 && ch <= 90) && (ch < 97 || ch > 122)) {
               buffer.append("%");
               if(ch <= 15) {
                  buffer.append("0");
               }

               buffer.append(Integer.toHexString(ch));
            } else {
               buffer.append(ch);
            }
         }
      } catch (Exception e) {
         return buffer.toString();
      }
   }

   public static void clearFonts() {
      if(textLayers != null) {
         for(int index = 0; index < textLayers.length; ++index) {
            textLayers[index] = null;
         }

         textLayers = null;
      }

      System.gc();
   }

   /**
    * graphics must be set before addFont, which ignores calls while it is null.
    */
   public static void setGraphics(Graphics g) {
      graphics = g;
      if(textLayers != null) {
         for(int index = 0; index < textLayers.length; ++index) {
            Music.setGraphics(graphics);
         }
      }

   }

   /**
    * The new layer's index equals the number of layers added before it, and the drawing methods
    * take that index as font.
    */
   public static void addFont(String name, int unused) {
      Music[] fonts;
      if(graphics != null) {
         if(textLayers == null) {
            textLayers = new Music[1];
            textLayers[0] = new Music(name, graphics, 15, 16);
         } else {
            fonts = new Music[textLayers.length + 1];
            System.arraycopy(textLayers, 0, fonts, 0, textLayers.length);
            fonts[textLayers.length] = new Music(name, graphics, 15, 16);
            textLayers = fonts;
         }

      }
   }

   /**
    * Indexes outside the layers are ignored here and in the other range-checked methods. All of
    * them need at least one addFont first, since textLayers starts null.
    */
   public static void setFontMode(int font) {
      if(font >= 0 && font < textLayers.length) {
         textLayers[font].setMode(-2);
      }

   }

   public static void drawString(String text, int x, int y, int font) {
      if(font >= 0 && font < textLayers.length) {
         textLayers[font].drawString(text, x, y);
      }

   }

   /**
    * There is no range check here. Bit 8 shifts x left by half the text width. Bit 4 moves y up by
    * half the height; without it, bit 32 moves y up by the full height. Bit 2 ends the text at x.
    */
   public static void drawTextAnchored(String text, int x, int y, int font, int anchor) {
      if((anchor & 8) != 0) {
         x -= textLayers[font].stringWidth(text) >> 1;
      }

      if((anchor & 4) != 0) {
         y -= textLayers[font].getHeight() >> 1;
      } else if((anchor & 32) != 0) {
         y -= textLayers[font].getHeight();
      }

      if((anchor & 2) != 0) {
         textLayers[font].drawString(text, x - textLayers[font].stringWidth(text), y);
      } else {
         textLayers[font].drawString(text, x, y);
      }

   }

   /**
    * Line spacing always comes from layer 0's height, whichever font draws the lines.
    */
   public static void drawLines(String[] lines, int x, int y, int font) {
      if(font >= 0 && font < textLayers.length) {
         for(int index = 0; index < lines.length; ++index) {
            textLayers[font].drawString(lines[index], x, y + index * getLineHeight());
         }
      }

   }

   public static void drawIndentedLines(String[] lines, int x, int y, int font, int indent, int indentHeight) {
      if(font >= 0 && font < textLayers.length) {
         // The number of lines shifted right by indent is indentHeight / line height + 1, or 0
         // when indentHeight is not positive. Example: height 16 and indentHeight 40 give 40 / 16
         // + 1 = 3 lines.
         int indentedLines = indentHeight > 0?indentHeight / getLineHeight() + 1:0;

         for(int index = 0; index < lines.length; ++index) {
            int lineX = index < indentedLines?x + indent:x;
            textLayers[font].drawString(lines[index], lineX, y + index * getLineHeight());
         }
      }

   }

   public static void drawAnchoredLines(String[] lines, int x, int y, int font, int anchor) {
      int lineHeight = getLineHeight();
      if(font >= 0 && font < textLayers.length) {
         int offsetX = 0;

         for(int index = 0; index < lines.length; ++index) {
            if((anchor & 8) != 0) {
               // offsetX is recomputed only when bit 8 is set; otherwise it stays 0 for every
               // line.
               offsetX = -(textLayers[font].stringWidth(lines[index]) >> 1);
            }

            if((anchor & 2) != 0) {
               textLayers[font].drawString(lines[index], x - textLayers[font].stringWidth(lines[index]), y + index * lineHeight);
            } else {
               textLayers[font].drawString(lines[index], x + offsetX, y + index * lineHeight);
            }
         }
      }

   }

   public static int stringWidth(String text) {
      return measureTextAt(text, 0);
   }

   /**
    * The margin kept on each side of a text box.
    */
   public static int getBorderWidth() {
      return 2;
   }

   /**
    * Returns 0 for an index outside the layers.
    */
   public static int measureTextAt(String text, int font) {
      if(font >= 0 && font < textLayers.length) {
         return textLayers[font].stringWidth(text);
      } else {
         return 0;
      }
   }

   /**
    * Unlike resetFontColorAt, this always acts on layer 0 with no range check.
    */
   public static void resetFontColor() {
      textLayers[0].setColor(0);
   }

   public static void resetFontColorAt(int font) {
      if(font >= 0 && font < textLayers.length) {
         textLayers[font].setColor(0);
      }

   }

   public static int getLineHeight() {
      return textLayers[0].getHeight();
   }

   public static int getTextHeight(String[] lines) {
      return lines.length * textLayers[0].getHeight();
   }

   public static void applyDefaultPalette() {
      textLayers[0].setPalette(11);
   }

   public static void applyDefaultPaletteAt(int font) {
      if(font >= 0 && font < textLayers.length) {
         textLayers[font].setPalette(11);
      }

   }

   /**
    * Works in two passes: the first counts lines and the second fills them. Both use the same
    * widths, so they break at the same places. The appended "\n" makes every nextLine call return
    * at least one char, so both loops always advance.
    */
   public static String[] wrapIndentedText(String text, int width, int font, int indent, int indentHeight) {
      int lineCount = 0;
      text = text + "\n";
      int indentedLines = indentHeight > 0?indentHeight / getLineHeight() + 1:0;

      String line;
      for(int offset = 0; offset < text.length(); offset += line.length()) {
         int lineWidth = lineCount < indentedLines?width - indent:width;
         line = nextLine(text.substring(offset, text.length()), lineWidth, font, false);
         ++lineCount;
      }

      String[] lines = new String[lineCount];
      int offset = 0;

      for(int index = 0; index < lineCount; ++index) {
         int lineWidth = index < indentedLines?width - indent:width;
         lines[index] = nextLine(text.substring(offset, text.length()), lineWidth, font, false);
         offset += lines[index].length();
         lines[index].trim();
      }

      return lines;
   }

   /**
    * Same two-pass scheme as wrapIndentedText, with font 0 and no indent.
    */
   public static String[] wrapText(String text, int width) {
      int lineCount = 0;
      text = text + "\n";

      String line;
      for(int offset = 0; offset < text.length(); offset += line.length()) {
         line = nextLine(text.substring(offset, text.length()), width, 0, false);
         ++lineCount;
      }

      String[] lines = new String[lineCount];
      int offset = 0;

      for(int index = 0; index < lineCount; ++index) {
         lines[index] = nextLine(text.substring(offset, text.length()), width, 0, false);
         offset += lines[index].length();
         lines[index].trim();
      }

      return lines;
   }

   /**
    * Returns the next line, including the char it breaks after. Width is summed char by char,
    * starting from half the layer's spacing. At the first char that reaches width, the line breaks
    * after the last space, '\n' or '\r' seen past position 0, or after that char when there is
    * none. A '\n' or '\r' ends the line early and comes back as a space, so the returned length
    * still equals the chars consumed.
    */
   public static String nextLine(String text, int width, int font, boolean breakAnywhere) {
      int breakIndex = 0;
      int lineWidth = (font >= 0 && font < textLayers.length?textLayers[font].getSpacing():0) >> 1;

      for(int index = 0; index < text.length(); ++index) {
         if(breakAnywhere || text.charAt(index) == 32 || text.charAt(index) == 10 || text.charAt(index) == 13) {
            breakIndex = index;
         }

         if((lineWidth += textLayers[font].substringWidth(text, index, index + 1)) >= width) {
            return breakIndex > 0?text.substring(0, breakIndex + 1):text.substring(0, index + 1);
         }

         if(text.charAt(index) == 10 || text.charAt(index) == 13) {
            return text.charAt(index) == 10?text.substring(0, index + 1).replace('\n', ' '):text.substring(0, index + 1).replace('\r', ' ');
         }
      }

      // Without a break or line end, the text is returned whole; empty text gives "".
      if(0 < text.length()) {
         return text.substring(0, text.length());
      } else {
         return "";
      }
   }

   /**
    * When the hour count modulo 24 is 0 the result is "mm:ss"; otherwise it is "hh:mm:ss", with
    * hours counted in full and not capped at two digits. Example: 125000 ms gives "02:05".
    * 90061000 ms is 25 h 1 m 1 s; 25 % 24 = 1, so the long form is used with 1 + 24 = 25, giving
    * "25:01:01".
    */
   public static String formatTime(long millis) {
      int seconds = (int)(millis / 1000L % 60L);
      int minutes = (int)(millis / 60000L % 60L);
      int hours;
      if((hours = (int)(millis / 3600000L % 24L)) == 0) {
         secondsText = seconds < 10?"0" + seconds:"" + seconds;
         minutesText = minutes < 10?"0" + minutes:"" + minutes;
         return new String(minutesText + ":" + secondsText);
      } else {
         hours += (int)(millis / 3600000L / 24L) * 24;
         secondsText = seconds < 10?"0" + seconds:"" + seconds;
         minutesText = minutes < 10?"0" + minutes:"" + minutes;
         hoursText = hours < 10?"0" + hours:"" + hours;
         return new String(hoursText + ":" + minutesText + ":" + secondsText);
      }
   }

   /**
    * Seconds are dropped, not rounded, and hours are not wrapped at 24. Example: 5430000 ms (1 h
    * 30 m 30 s) gives "01:30".
    */
   public static String formatHoursMinutes(long millis) {
      int minutes = (int)(millis / 60000L % 60L);
      int hours = (int)(millis / 3600000L % 24L);
      minutesText = minutes < 10?"0" + minutes:"" + minutes;
      hours += (int)(millis / 3600000L / 24L) * 24;
      hoursText = hours < 10?"0" + hours:"" + hours;
      return new String(hoursText + ":" + minutesText);
   }
}
