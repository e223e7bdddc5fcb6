package com.talnora.android.followme.FlexibleActionBar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's own action bar: a strip of modules (DefaultModule, QuickAccessModule) at the top of
 * the screen and, when enabled, a control bar at the bottom for the modules placed there. The
 * fragment whose menu the bar shows attaches itself as a Listener and is told when it is
 * attached and detached.
 */
public class FlexibleActionBar {

	public interface Listener {
		void onActionBarAttach();

		void onActionBarDetach();
	}

	/** A part of the bar, found by its name. */
	public abstract static class Module {
		private final String name;
		protected boolean inControlBar = false;

		protected Module(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public abstract View getModuleView();

		public int getId() {
			return getModuleView().getId();
		}

		public void setInControlBar(boolean inControlBar) {
			this.inControlBar = inControlBar;
		}
	}

	private final LinearLayout container;
	private final LinearLayout controlBar;
	private final List<Module> modules = new ArrayList<Module>();
	private final List<Listener> attached = new ArrayList<Listener>();
	private final List<Listener> detachedAll = new ArrayList<Listener>();
	private boolean controlBarEnabled = false;

	public FlexibleActionBar(Context ctx) {
		container = new LinearLayout(ctx);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setBackgroundColor(0xFF006BBD);
		container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		controlBar = new LinearLayout(ctx);
		controlBar.setOrientation(LinearLayout.VERTICAL);
		controlBar.setBackgroundColor(0xFF006BBD);
		controlBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		controlBar.setVisibility(View.GONE);
	}

	/** The top strip. */
	public View getActionBarContainer() {
		return container;
	}

	/** The bottom strip; it shows only when enabled and holding a module. */
	public View getControlBar() {
		return controlBar;
	}

	public void setBackgroundColor(int color) {
		container.setBackgroundColor(color);
		controlBar.setBackgroundColor(color);
	}

	/** Whether modules meant for the control bar go to the bottom (or stay at the top). */
	public void setControlBarEnabled(boolean enabled) {
		controlBarEnabled = enabled;
		for (Module m : modules) {
			place(m);
		}
	}

	public void addModule(Module module) {
		modules.add(module);
		place(module);
	}

	private void place(Module module) {
		View view = module.getModuleView();
		ViewGroup target = (module.inControlBar && controlBarEnabled) ? controlBar : container;
		if (view.getParent() != target) {
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			target.addView(view);
		}
		controlBar.setVisibility(controlBar.getChildCount() > 0 ? View.VISIBLE : View.GONE);
	}

	public Module getModule(String name) {
		for (Module m : modules) {
			if (m.getName().equals(name)) {
				return m;
			}
		}
		return null;
	}

	public void show() {
		container.setVisibility(View.VISIBLE);
	}

	public void hide() {
		container.setVisibility(View.GONE);
	}

	public void invalidate() {
		container.requestLayout();
		container.invalidate();
	}

	/** Adds the listener to those the bar shows and tells it. */
	public void attach(Listener listener) {
		if (!attached.contains(listener)) {
			attached.add(listener);
		}
		listener.onActionBarAttach();
	}

	/** Makes the listener the only one the bar shows: the others are detached first. */
	public void attachLast(Listener listener) {
		for (Listener other : new ArrayList<Listener>(attached)) {
			if (other != listener) {
				attached.remove(other);
				other.onActionBarDetach();
			}
		}
		attach(listener);
	}

	public void detach(Listener listener) {
		if (attached.remove(listener)) {
			listener.onActionBarDetach();
		}
	}

	/** Detaches the listener if it is the one the bar shows last. */
	public void detachLast(Listener listener) {
		if (!attached.isEmpty() && attached.get(attached.size() - 1) == listener) {
			detach(listener);
		}
	}

	/** Detaches every listener, remembering them for reattachAll. */
	public void detachAll() {
		detachedAll.clear();
		detachedAll.addAll(attached);
		for (Listener l : detachedAll) {
			attached.remove(l);
			l.onActionBarDetach();
		}
	}

	public void reattachAll() {
		List<Listener> again = new ArrayList<Listener>(detachedAll);
		detachedAll.clear();
		for (Listener l : again) {
			attach(l);
		}
	}
}
