/*
 * Bukkit plugin that takes chat lines beginning with a configurable symbol out of public chat and
 * relays them to players who hold SiHelper.GetMessages. onEnable registers the class as its own
 * listener and seeds the config, and onCommand offers a help text and a config reload. The chat
 * handler reads every setting from the config on each message, so a reload takes effect on the
 * next line typed.
 */
package ru.lorlafen.SiHelper.global;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class mainCore extends JavaPlugin implements Listener {
	 
	/**
	 * Config path of the trigger symbol. It is only used when seeding defaults; the chat handler
	 * spells out the same path itself.
	 */
	String Symbol = "Settings.Chat.Symbol";
	

    public void onEnable(){
        getServer().getConsoleSender().sendMessage(""+ ChatColor.AQUA);    
        getServer().getConsoleSender().sendMessage(ChatColor.AQUA+"###################################");             
        getServer().getConsoleSender().sendMessage(""+ ChatColor.AQUA);    
        getServer().getConsoleSender().sendMessage(ChatColor.LIGHT_PURPLE+"  Enabled SiHelper [build 111815]  ");  
        getServer().getConsoleSender().sendMessage(""+ ChatColor.AQUA);    
        getServer().getConsoleSender().sendMessage(ChatColor.AQUA+"###################################"); 
        getServer().getConsoleSender().sendMessage(""+ ChatColor.AQUA);
        // Registering here is what lets the chat handler below receive events.
        getServer().getPluginManager().registerEvents(this, this);
        // Defaults are written only when no Settings section exists at all, so an existing section
        // that lacks some keys is left as it is.
        if(!getConfig().contains("Settings"))
        {
        	getConfig().addDefault("Settings.Chat.Message", "&8[&eSiHelper&8] &8[&2%player%&8] &e»&b"); 
        	getConfig().addDefault(Symbol, "$"); 
        	getConfig().addDefault("Settings.Chat.SoundEnabled", true);
        	getConfig().addDefault("Settings.Chat.Sound", "FIREWORK_BLAST2");
            // copyDefaults makes the defaults part of the stored values, so saveConfig writes them
            // to disk.
            getConfig().options().copyDefaults(true);
            saveConfig();
            reloadConfig();
        }
        saveConfig();
        reloadConfig();
     }    
    
    public void onDisable(){
        getServer().getConsoleSender().sendMessage(""+ ChatColor.AQUA);    
        getServer().getConsoleSender().sendMessage(ChatColor.AQUA+"###################################");             
        getServer().getConsoleSender().sendMessage(""+ ChatColor.AQUA);    
        getServer().getConsoleSender().sendMessage(ChatColor.DARK_PURPLE+"  Disabled SiHelper [build 111815]  ");  
        getServer().getConsoleSender().sendMessage(""+ ChatColor.AQUA);    
        getServer().getConsoleSender().sendMessage(ChatColor.AQUA+"###################################"); 
        getServer().getConsoleSender().sendMessage(""+ ChatColor.AQUA);
     }

    @SuppressWarnings("unused")
	public boolean onCommand(CommandSender sender, Command cmd,
			String label, String[] args) {	
        if (cmd.getName().equalsIgnoreCase("sihelper")) 
        {

        	// Without SiHelper.CMD the sender gets an error, plus a low note for players, and the
        	// method falls through to return false.
        	if(sender.hasPermission("SiHelper.CMD"))
        	{
                    // With no arguments the help text is shown, after & codes are turned into §
                    // colour codes.
                    if (args.length == 0) {
                    		String msg = (" &b&lSiHelper &fby&d Acme Plugins" + 
        	                    "\n      &e/si reload &b» Use for config reloading.\n \n&f   &3Version: 0.1 [build_111815]").replaceAll("&", "§");
        	          sender.sendMessage(msg);             
                    }
                    else if(args.length >= 1&& args[0].equalsIgnoreCase("reload"))
                    {
            		      // The success message is sent before reloadConfig runs.
            		      String msg = ("&2&lYeah! &7Configuration reload success!!!").replaceAll("&", "§");
        	        	  if (sender instanceof Player) ((Player)sender).playSound(((Player)sender).getLocation(), Sound.FIREWORK_TWINKLE2,0.7F,1);
        	        	  sender.sendMessage(msg);
                          reloadConfig();
                          reloadConfig();	
                	}
                // Any permitted call returns true, so an unknown subcommand prints nothing.
                return true;
        	}
        	else
        	{	
   		               String msg = ("&4&lOuch! &7You don't have permissions for this!").replaceAll("&", "§");
	        	   if (sender instanceof Player) ((Player)sender).playSound(((Player)sender).getLocation(), Sound.NOTE_BASS_DRUM,0.6F,0.6F);
	        	   sender.sendMessage(msg);  
        	}
        }  
		// Bukkit treats false as a failed command and shows the command's usage text.
		return false;

    }            
    
    @EventHandler
    public void HelpMessageListener(AsyncPlayerChatEvent e)
    {   
        try
        {
    	       // A missing Symbol setting gives null, so startsWith throws the
    	       // NullPointerException caught below and the message goes to chat uncancelled.
    	       String startSymbol = getConfig().getString("Settings.Chat.Symbol");
               // A bare symbol, or the symbol plus one space, goes to chat normally. With symbol
               // $, "$help" strips to "help", and "$" plus "help" equals the message, so it is
               // relayed. "$a$b" strips to "ab", fails the inner check and is only cancelled.
               if ((e.getMessage().startsWith(startSymbol)) && !(e.getMessage().equals(startSymbol)) && !(e.getMessage().equals(startSymbol + " ")))
               {
            	   
            	   // only relay when the symbol occurs once, at the very start
            	   if ((e.getMessage().equals(startSymbol + e.getMessage().replace(startSymbol, "")))) 
            	   {         
                	   // The leading space separates the text from the prefix: "$help" becomes "
                	   // $help" and is sent as the prefix plus " help".
                	   e.setMessage(" " + e.getMessage());
                       for(Player pl : getServer().getOnlinePlayers())
                       { 
                    	   if(pl.hasPermission("SiHelper.GetMessages"))
                    	   { 
                    		   // The prefix is rebuilt for each recipient, with colour codes
                    		   // converted and %player% replaced by the sender's name.
                    		   String HELP = getConfig().getString("Settings.Chat.Message").replaceAll("&", "§").replaceAll("%player%", e.getPlayer().getName());
                        	   pl.sendMessage(HELP + e.getMessage().replace(startSymbol, ""));                		   
                        	   // The configured sound name must match a Sound constant exactly,
                        	   // since Sound.valueOf looks it up by name.
                        	   if(getConfig().getBoolean("Settings.Chat.SoundEnabled"))
                            	   pl.playSound(pl.getLocation(), Sound.valueOf(getConfig().getString("Settings.Chat.Sound")),0.3F,0.3F);
                    	   }
                       }
            	   }
            	   // Cancelling covers every symbol-led message, including ones that were not
            	   // relayed, so none of them reach public chat.
            	   e.setCancelled(true);
                }
        }
        catch (NullPointerException e2) {
        }
    }  	 

}
