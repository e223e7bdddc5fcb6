var Template = {
  initialFormJSON: null,

  byId: function (id) { return document.getElementById(id); },

  toggleSidebarItem: function (id, toggled, title) {
    var li = Template.byId('sidebar-' + id);
    if (!li) return;
    if (toggled) li.classList.add('toggled'); else li.classList.remove('toggled');
    if (title !== undefined && title !== null) li.getElementsByTagName('a')[0].textContent = title;
  },

  setButtonLoading: function (id, loading, done) {
    var el = Template.byId(id);
    if (!el) return;
    if (loading) el.classList.add('loading'); else el.classList.remove('loading');
    if (done) { el.classList.remove('download'); el.classList.add('disclosed'); }
  },

  setButtonStarred: function (id, starred) {
    var el = Template.byId(id);
    if (!el) return;
    var fav = el.classList.contains('fav') ? el : el.querySelector('.fav');
    var target = fav || el;
    if (starred) target.classList.add('selected'); else target.classList.remove('selected');
  },

  addHandoutNotesAdornment: function (id) {
    var el = Template.byId(id);
    if (!el || el.querySelector('.adornment.notes')) return;
    var span = document.createElement('span');
    span.className = 'adornment notes';
    el.appendChild(span);
  },

  toggleAccordion: function (iid) {
    var lists = document.querySelectorAll('ul.list[data-iid="' + iid + '"]');
    for (var i = 0; i < lists.length; i++) lists[i].classList.toggle('collapsed');
    return false;
  },

  selectFeedback: function (button) {
    var siblings = button.parentNode.querySelectorAll('.feedback');
    for (var i = 0; i < siblings.length; i++) siblings[i].classList.remove('selected');
    button.classList.add('selected');
    return false;
  },

  addActivityElement: function (feedId, userName, userImageUri, userTarget, timestamp, content, apiResource, apiTarget, replaceLatest) {
    var feed = Template.byId(feedId);
    if (!feed) return;
    var li = document.createElement('li');
    li.className = 'activity';
    var html = '';
    if (userImageUri) html += '<a href="' + userTarget + '"><img class="user-image" src="' + userImageUri + '" alt=""></a>';
    html += '<span class="user-name"></span> <span class="timestamp"></span><div class="activity-content">' + content + '</div>';
    if (apiResource) html += '<a href="' + apiTarget + '"><img class="activity-image" src="' + apiResource + '" alt=""></a>';
    li.innerHTML = html;
    li.querySelector('.user-name').textContent = userName;
    li.querySelector('.timestamp').textContent = timestamp;
    if (replaceLatest && feed.firstChild) feed.replaceChild(li, feed.firstChild);
    else feed.insertBefore(li, feed.firstChild);
  },

  clearProfilePicture: function () {
    var img = Template.byId('profile-photo');
    if (!img) return;
    img.removeAttribute('src');
    img.parentNode.classList.add('empty');
  },

  setProfilePicture: function (path) {
    var img = Template.byId('profile-photo');
    if (!img || !path) return;
    img.src = path;
    img.parentNode.classList.remove('empty');
  },

  fields: function (name) { return document.getElementsByName(name); },

  setFieldValue: function (name, value) {
    var f = Template.fields(name);
    for (var i = 0; i < f.length; i++) f[i].value = value;
  },

  setMultiselect: function (name, values) {
    var f = Template.fields(name);
    for (var i = 0; i < f.length; i++) {
      for (var j = 0; j < f[i].options.length; j++) f[i].options[j].selected = values.indexOf(f[i].options[j].value) >= 0;
    }
  },

  setToggle: function (name, on) {
    var f = Template.fields(name);
    for (var i = 0; i < f.length; i++) f[i].checked = on;
  },

  myProfileIsComplete: function () {
    var f = document.querySelectorAll('[data-required="true"]');
    for (var i = 0; i < f.length; i++) {
      if (f[i].type === 'checkbox') continue;
      if (!f[i].value || f[i].value.replace(/\s+/g, '').length === 0) return false;
    }
    return true;
  },

  myProfileHasChanged: function () {
    return JSON.stringify($('form').serializeArray()) !== Template.initialFormJSON;
  }
};

/* The few selector helpers the app's scripts use: $('#id') / $('form'), addClass, removeClass, serializeArray. */
function $(selector) {
  var nodes = Array.prototype.slice.call(document.querySelectorAll(selector));
  return {
    addClass: function (c) { nodes.forEach(function (n) { n.classList.add(c); }); return this; },
    removeClass: function (c) { nodes.forEach(function (n) { n.classList.remove(c); }); return this; },
    serializeArray: function () {
      var out = [];
      nodes.forEach(function (form) {
        Array.prototype.forEach.call(form.elements, function (el) {
          if (!el.name || el.disabled) return;
          if ((el.type === 'checkbox' || el.type === 'radio') && !el.checked) return;
          if (el.type === 'submit' || el.type === 'button') return;
          if (el.tagName === 'SELECT' && el.multiple) {
            Array.prototype.forEach.call(el.options, function (o) { if (o.selected) out.push({ name: el.name, value: o.value }); });
          } else {
            out.push({ name: el.name, value: el.value });
          }
        });
      });
      return out;
    }
  };
}

document.addEventListener('DOMContentLoaded', function () {
  if (document.querySelector('form')) Template.initialFormJSON = JSON.stringify($('form').serializeArray());
});
