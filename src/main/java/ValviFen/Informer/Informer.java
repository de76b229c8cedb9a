/*
 * A MIDlet that shows an information menu and opens one info screen per entry, with text read from
 * bundled resource files and images loaded once in the constructor. All navigation goes through
 * commandAction, which matches the fired command by identity and builds each screen again on every
 * visit. The "Other" screen leads to a console that takes typed keywords. The Galaxy Force 2
 * screen leads to an RMS backup form, where every record store is written to a file at an editable
 * path and later read back into record stores. The display field is set in startApp, so startApp
 * must run before any handler; backup and restore use archiveField, which is created with rmsForm.
 */
package ValviFen.Informer;

import ValviFen.AssetLoader;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Informer extends MIDlet implements CommandListener
{
 private Display display;
 /**
  * Set in the constructor to this object; commandAction calls platformRequest through it.
  */
 private static Informer instance;
 private Command selectCommand = new Command("Выбор",Command.OK,1);
 private Command vkCommand = new Command("Сайт VK",Command.OK,1);
 private Command spacesCommand = new Command("Сайт spaces",Command.OK,1);
 private Command updateCommand = new Command("Обновить",Command.OK,1);
 private Command confirmCommand = new Command("Подтверждаю",Command.OK,1);
 private Command saveRmsCommand = new Command("Сохранить RMS",Command.OK,1);
 private Command showCommand = new Command("Ввести",Command.OK,1);
 private Command clearCommand = new Command("Очистить",Command.OK,1);
 private Command consoleCommand = new Command("Консоль",Command.OK,1);
 /**
  * The three BACK commands share a label but are separate objects, so commandAction can tell them
  * apart: this one returns to mainList, and the two below return to gf2InfoForm.
  */
 private Command backCommand = new Command("Назад",Command.BACK,2);
 private Command backFromUpdateCommand = new Command("Назад",Command.BACK,2);
 private Command backFromRmsCommand = new Command("Назад",Command.BACK,2);
 private Command exitCommand = new Command("Выход",Command.EXIT,2);
 private Command saveCommand = new Command("Сохранить",Command.OK,1);
 private Command restoreCommand = new Command("Восстановить",Command.OK,1);
 private StringItem infoItem;
 private Form hcInfoForm;
 private Form heInfoForm;
 private Form gf2InfoForm;
 private Form updateForm;
 private Form rmsForm;
 private Form consoleForm;
 private Image hcImage;
 private Image heImage;
 private Image secretImage;
 private Image gf2Image;
 private Image textureImage;
 private TextField archiveField;
 private TextField commandField;
 private String[] itemNames = { "О Example Team", "О ValviFen(?)", "О Galaxy Force 2", "Другая информация","О программе"};
 /**
  * Because the list is IMPLICIT, choosing an entry fires List.SELECT_COMMAND, which is handled
  * together with selectCommand.
  */
 private List mainList = new List("Example Team Informer", List.IMPLICIT, itemNames, null);

 public Informer()
 {
  super();
  instance = this;

  // If one load throws, the images after it in this block are not loaded and stay null; the error
  // is printed and construction continues.
  try
  {
   hcImage = AssetLoader.loadImage("/Resource/interface/HardCondition.HCi",true);
   heImage = AssetLoader.loadImage("/Resource/interface/abyss.HCi",true);
   secretImage = AssetLoader.loadImage("/Resource/interface/GF2FullHD.HCi",true);
   // Reads the same resource as secretImage but into its own Image object.
   gf2Image = AssetLoader.loadImage("/Resource/interface/GF2FullHD.HCi",true);
   textureImage = AssetLoader.loadImage("/Resource/textures/materialFullHD.HCt",true);
  }
  catch(Exception e)
  {
   System.out.println("Ошибка загрузки картинки: " + e);
  }
 }

 public void startApp()
 {
  // Display is fetched here rather than in the constructor, so every screen switch depends on
  // startApp having run first.
  display = Display.getDisplay(this);
  mainList.setCommandListener(this);
  mainList.addCommand(selectCommand);
  mainList.addCommand(exitCommand);
  display.setCurrent(mainList);
 }

 public void pauseApp()
 {

 }

 public void destroyApp(boolean unconditional)
 {
  notifyDestroyed();
 }

 private void showConsole()
 {
  // Builds a new form on each call, so clearCommand drops all appended output and resets the field
  // to "Help".
  consoleForm = new Form("Консоль");
  consoleForm.append("Внимание! Соблюдайте регистр слов команд!");
  consoleForm.setCommandListener(this);
  consoleForm.addCommand(showCommand);
  consoleForm.addCommand(clearCommand);
  consoleForm.addCommand(backCommand);
  commandField = new TextField("Команда:","Help",255,TextField.ANY);
  consoleForm.append(commandField);
  display.setCurrent(consoleForm);
 }

 public void commandAction(Command c, Displayable s)
 {
  if(c == clearCommand)
  {
   showConsole();
  }
  if(c == showCommand)
  {
   String checkHelpCommand = commandField.getString();
   // compareTo returning 0 means an exact, case-sensitive match with no extra spaces, which is why
   // the console warns about letter case.
   if(checkHelpCommand.compareTo("Help") == 0)
   {
    // Output is appended to consoleForm, so repeated commands pile up until the console is
    // cleared.
    consoleForm.append("Список команд: ");
    String helpCommand = readResource("/Resource/lang/ru/Informer/Console/Help.lang");
    infoItem = new StringItem(null,helpCommand);
    consoleForm.append(infoItem);
   }
   if(checkHelpCommand.compareTo("Secret") == 0)
   {
    Form secretForm = new Form("Пасхалка");
    secretForm.addCommand(backCommand);
    secretForm.append(secretImage);
    secretForm.append("Скоро выйдет...");
    secretForm.append("...с новым обновленным движком..");
    secretForm.setCommandListener(this);
    display.setCurrent(secretForm);
   }
   String checkOperatorHelpCommand = commandField.getString();
   if(checkOperatorHelpCommand.compareTo("Oper_Help") == 0)
   {
    consoleForm.append("Список команд: ");
    String helpOperatorCommand = readResource("/Resource/lang/ru/Informer/Console/Oper_Help.lang");
    infoItem = new StringItem(null,helpOperatorCommand);
    consoleForm.append(infoItem);
   }
   if(checkOperatorHelpCommand.compareTo("Oper_texView") == 0)
   {
    System.out.println("Operator command: view_texture. " + checkOperatorHelpCommand);
    consoleForm.append(textureImage);
   }
  }
  if(c == consoleCommand)
  {
   showConsole();
  }
  if(c == exitCommand)
  {
   destroyApp(true);
  }
  if(c == backFromRmsCommand)
  {
   // gf2InfoForm exists here because saveRmsCommand, which opens rmsForm, is only added to that
   // form.
   display.setCurrent(gf2InfoForm);
  }
  if(c == saveCommand)
  {
   backupRms();
  }
  if(c == restoreCommand)
  {
   restoreRms();
  }
  if(c == saveRmsCommand)
  {
   // Built again each time, so any edited archive path is reset to the default.
   rmsForm = new Form("RMSBackup");
   rmsForm.setCommandListener(this);
   rmsForm.addCommand(saveCommand);
   rmsForm.addCommand(restoreCommand);
   rmsForm.addCommand(backFromRmsCommand);
   String rmsInfo = readResource("/Resource/lang/ru/RMS/RMS.lang");
   infoItem = new StringItem(null,rmsInfo);
   String archivePath = "/e:/others/" + getAppProperty("MIDlet-Name") + ".rms";
   archiveField = new TextField("Архив:",archivePath,255,TextField.ANY);
   rmsForm.append(archiveField);
   rmsForm.append(infoItem);
   display.setCurrent(rmsForm);
  }
  if(c == backFromUpdateCommand)
  {
   display.setCurrent(gf2InfoForm);
  }
  if(c == confirmCommand)
  {
   try
   {
    String url = "http://spaces.example/forums/update";
    // Asks the device to open the URL; if the platform cannot handle it, the
    // ConnectionNotFoundException branch shows hcInfoForm.
    instance.platformRequest(url);
   }
   catch(ConnectionNotFoundException e)
   {
    display.setCurrent(hcInfoForm);
   }
  }
  if(c == updateCommand)
  {
   String appVersion = getAppProperty("MIDlet-Version");
   updateForm = new Form("Обновление Galaxy Force 2");
   updateForm.setCommandListener(this);
   updateForm.addCommand(confirmCommand);
   updateForm.addCommand(backFromUpdateCommand);
   String updateInfo = readResource("/Resource/lang/ru/Informer/Update.lang");
   infoItem = new StringItem(null,updateInfo);
   updateForm.append(infoItem);
   // The MIDlet-Version property is appended as a plain string after the update text.
   updateForm.append(appVersion);
   display.setCurrent(updateForm);
  }
  if(c == spacesCommand)
  {
   try
   {
    String url = "http://spaces.example/community/example_team/";
    instance.platformRequest(url);
   }
   catch(ConnectionNotFoundException e)
   {
    display.setCurrent(hcInfoForm);
   }
  }
  if(c == vkCommand)
  {
   try
   {
    String url = "http://vk.example/example_team/";
    instance.platformRequest(url);
   }
   catch(ConnectionNotFoundException e)
   {
    display.setCurrent(hcInfoForm);
   }
  }
  if(c == backCommand)
  {
   display.setCurrent(mainList);
  }
  if(c == selectCommand || c == List.SELECT_COMMAND)
  {
   // Index 0 to 4 follows the order of itemNames; each branch builds its form, sets this object as
   // listener and shows it.
   int selector = mainList.getSelectedIndex();
   if(selector == 0)
   {
    hcInfoForm = new Form("Example Team Info   " + itemNames[0]);
    hcInfoForm = new Form("Example Team team info");
    hcInfoForm.addCommand(spacesCommand);
    hcInfoForm.addCommand(vkCommand);
    hcInfoForm.addCommand(backCommand);
    hcInfoForm.setCommandListener(this);
    String hcInfo = readResource("/Resource/lang/ru/Informer/HCInfo.lang");
    infoItem = new StringItem(null,hcInfo);
    hcInfoForm.append(hcImage);
    hcInfoForm.append(infoItem);
    display.setCurrent(hcInfoForm);
   }
   if(selector == 1)
   {
    heInfoForm = new Form("ValviFen(?) Info   " + itemNames[1]);
    heInfoForm = new Form("ValviFen(?) Info");
    heInfoForm.addCommand(backCommand);
    heInfoForm.setCommandListener(this);
    // Taken from the application properties; if absent, the concatenation below shows "null".
    String engVers = getAppProperty("ValviFen-Version");
    String heInfo = readResource("/Resource/lang/ru/Informer/ENInfo.lang");
    infoItem = new StringItem(null,heInfo);
    heInfoForm.append(heImage);
    heInfoForm.append("Игра базируется на ValviFen " + engVers);
    heInfoForm.append(infoItem);
    display.setCurrent(heInfoForm);
   }
   if(selector == 2)
   {
    gf2InfoForm = new Form("GF2 Info   " + itemNames[2]);
    gf2InfoForm = new Form("Galaxy Force 2 Info");
    gf2InfoForm.addCommand(saveRmsCommand);
    gf2InfoForm.addCommand(updateCommand);
    gf2InfoForm.addCommand(backCommand);
    gf2InfoForm.setCommandListener(this);
    String gf2Info = readResource("/Resource/lang/ru/Informer/GF2Info.lang");
    infoItem = new StringItem(null,gf2Info);
    gf2InfoForm.append(gf2Image);
    gf2InfoForm.append(infoItem);
    display.setCurrent(gf2InfoForm);
   }
   if(selector == 3)
   {
    Form otInfoForm = new Form("Other Info   " + itemNames[3]);
    otInfoForm = new Form("Other Info");
    otInfoForm.addCommand(backCommand);
    otInfoForm.setCommandListener(this);
    String otInfo = readResource("/Resource/lang/ru/Informer/OTInfo.lang");
    infoItem = new StringItem(null,otInfo);
    otInfoForm.append(infoItem);
    display.setCurrent(otInfoForm);
   }
   if(selector == 4)
   {
    Form aboutInfoForm = new Form("О программе   " + itemNames[4]);
    aboutInfoForm = new Form("О программе");
    aboutInfoForm.addCommand(consoleCommand);
    aboutInfoForm.addCommand(backCommand);
    aboutInfoForm.setCommandListener(this);
    String informerVersTitle = getAppProperty("Informer-Version");
    String informerInfo = readResource("/Resource/lang/ru/Informer/About.lang");
    infoItem = new StringItem(null,informerInfo);
    aboutInfoForm.append("Example Team Informer " + informerVersTitle + " (ETI)");
    aboutInfoForm.append(infoItem);
    display.setCurrent(aboutInfoForm);
   }
  }
 }

 /**
  * Reads the resource one byte at a time up to end of stream and maps each byte to a char. On any
  * exception it prints the error and returns the text read so far. If the resource is missing, the
  * first read fails on the null stream and an empty string is returned.
  */
 private String readResource(String fileResource)
 {
  DataInputStream input = new DataInputStream(getClass().getResourceAsStream(fileResource));
  char texts;
  StringBuffer textBuffer = new StringBuffer();
  try
  {
   int texip;
   while((texip = input.read()) != -1)
   {
    // Windows-1251 Cyrillic letters (0xC0..0xFF) are shifted to their Unicode positions
    if(texip >= 192 & texip <= 255)
    {
     // For example, 0xC0 (192) + 0x350 gives 0x410 and 0xFF gives 0x44F. Bytes below 192 are kept
     // unchanged as chars.
     texts = (char)(texip + 0x350);
    }
    else
    {
     texts = (char)texip;
    }
    textBuffer.append(texts);
   }
   // Reached only when no read fails.
   input.close();
  }
  catch(Exception e)
  {
   System.err.println("Ошибка in getText() " + e);
  }
  return textBuffer.toString();
 }

 /**
  * The archive holds the header int, a store count, and for each store its UTF name, its next
  * record ID N, then for each ID from 1 to N-1 either (id, '+', length, bytes) or (id, '-') when
  * the record cannot be read.
  */
 private void backupRms()
 {
  try
  {
   // Any existing file at the path is deleted and created again, so the archive starts empty.
   FileConnection fc = (FileConnection)Connector.open("file://" + archiveField.getString(), Connector.READ_WRITE);
   if(fc.exists())
   {
    fc.delete();
   }
   fc.create();
   DataOutputStream dos = fc.openDataOutputStream();
   // Archive header "RMS\0"
   dos.writeInt(0x524D5300);
   String[] recordStores = RecordStore.listRecordStores();
   if(recordStores != null)
   {
    dos.writeInt(recordStores.length);
    for(int i = 0; i < recordStores.length; i++)
    {
     RecordStore rs = RecordStore.openRecordStore(recordStores[i],false);
     dos.writeUTF(rs.getName());
     // This holds the next record ID, not a record count; with records 1 and 3 present and 2
     // deleted it is 4, giving entries (1,'+',…), (2,'-'), (3,'+',…).
     int numRecords = rs.getNextRecordID();
     dos.writeInt(numRecords);
     for(int id = 1; id < numRecords; id++)
     {
      try
      {
       byte[] record = new byte[rs.getRecordSize(id)];
       rs.getRecord(id,record,0);
       dos.writeInt(id);
       dos.writeChar('+');
       dos.writeInt(record.length);
       dos.write(record);
      }
      catch (Exception e)
      {
       dos.writeInt(id);
       dos.writeChar('-');
      }
     }
     rs.closeRecordStore();
    }
   }
   else
   {
    // listRecordStores returns null when the MIDlet has no record stores, so a count of 0 is
    // written.
    dos.writeInt(0);
   }
   dos.close();
   fc.close();
   display.setCurrent(gf2InfoForm);
  }
  catch(Exception e)
  {
   // Any failure stops the backup; the alert stays until dismissed and then returns to rmsForm.
   Alert alert = new Alert("Исключение:");
   alert.setTimeout(Alert.FOREVER);
   alert.setString(e.getMessage());
   display.setCurrent(alert, rmsForm);
  }
 }

 private void restoreRms()
 {
  try
  {
   FileConnection fc = (FileConnection)Connector.open("file://" + archiveField.getString(), Connector.READ);
   DataInputStream dis = fc.openDataInputStream();
   // If the header does not match, nothing is restored, yet the file is closed and gf2InfoForm is
   // shown as on success.
   if(dis.readInt() == 0x524D5300)
   {
    int numRecordStores = dis.readInt();
    for(int i = 0; i < numRecordStores; i++)
    {
     String rsName = dis.readUTF();
     try
     {
      // Deleting first makes the new store hand out IDs from 1 again; the exception for a store
      // that does not exist is ignored.
      RecordStore.deleteRecordStore(rsName);
     }
     catch(Exception e)
     {

     }
     RecordStore rs = RecordStore.openRecordStore(rsName, true);
     int numRecords = dis.readInt();
     // The same bound as the backup loop, so exactly N-1 entries are read for each store.
     for(int id = 1; id < numRecords; id++)
     {
      // Stored record id; records are re-added in the same order
      dis.readInt();
      char marker = dis.readChar();
      // Adding an empty record for every entry, even deleted ones, takes up the next ID in order,
      // so restored records keep their backed-up IDs; a '-' entry is added and then deleted,
      // leaving the same gap.
      int recordId = rs.addRecord(null, 0, 0);
      if(marker == '+')
      {
       // The length int comes before the bytes, so readFully reads exactly one record's data.
       byte[] record = new byte[dis.readInt()];
       dis.readFully(record);
       rs.setRecord(recordId, record, 0, record.length);
      }
      else
      {
       rs.deleteRecord(recordId);
      }
     }
     rs.closeRecordStore();
    }
   }
   dis.close();
   fc.close();
   display.setCurrent(gf2InfoForm);
  }
  catch(Exception e) 
  {
   Alert alert = new Alert("Исключение:");
   alert.setTimeout(Alert.FOREVER);
   alert.setString(e.getMessage());
   display.setCurrent(alert, rmsForm);
  }
 }
};
